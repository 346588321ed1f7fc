/*
 * Plays MIDI and WAV sounds through MMAPI players on three channels; channel 0 carries looping
 * background music and channel 1 is the one stopEffect stops. loadSound keeps a copy of each sound
 * and builds a Player in one of 256 slots. play, playBgm and stopTrack only record requests in the
 * per-channel arrays, and update then moves each channel's player through realize, prefetch and
 * start, or through stop and deallocate. update acts at most once every 20 ms. All state is
 * static, so every instance shares it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
    static boolean active;
    static int currentTrack;
    static int requestedTrack;
    static int volume;
    /**
     * Slot the channel is being brought up to, or -1.
     */
    static int[] requestedPlayer = new int[3];
    /**
     * Slot waiting to be started on the channel; reset to -1 once start has been issued.
     */
    static int[] nextPlayer = new int[3];
    static int[] startedFlags = new int[3];
    /**
     * Set when the channel's player must be stopped and, together with releasePending, deallocated
     * by update.
     */
    static int[] stopping = new int[3];
    static int[] releasePending = new int[3];
    /**
     * Slot whose player the channel currently holds, or -1.
     */
    static int[] playerSlot = new int[3];
    static boolean[] loopFlags = new boolean[3];
    /**
     * Time of the last update step or stop request, used for the 20 ms throttle.
     */
    static long lastUpdate = 0L;
    static Player[] players = new Player[256];
    /**
     * Copy of each loaded sound, so loadSound can rebuild a slot's player when called with null
     * data.
     */
    static byte[][] sounds = new byte[256][];

    final void reset()
    {
        active = true;
        currentTrack = -1;
        requestedTrack = -1;
        volume = 100;

        for (int i = 0; i < 3; i++)
        {
            startedFlags[i] = 0;
            requestedPlayer[i] = -1;
            nextPlayer[i] = -1;
            stopping[i] = 0;
            releasePending[i] = 0;
            loopFlags[i] = false;
            playerSlot[i] = -1;
        }
    }

    /**
     * A channel counts as busy when a start is still pending or its player is playing; playBgm
     * uses this to ignore a repeat request for the current track.
     */
    private static boolean isReady(int ch)
    {
        if (nextPlayer[ch] >= 0)
            return true;

        if (playerSlot[ch] >= 0 && players[playerSlot[ch]].getState() == Player.STARTED)
            return true;

        return false;
    }

    /**
     * A started, playing player is stopped at once and left for update to deallocate; otherwise
     * only the started flag is cleared. In both cases pending requests are dropped and lastUpdate
     * is reset, so update waits at least 20 ms before its next step.
     */
    final void stopTrack(int ch)
    {
        // A negative channel stops both the background music and the effect channel
        if (ch < 0)
        {
            clearBgm();
            stopEffect();
            return;
        }

        if (startedFlags[ch] == 1 && playerSlot[ch] >= 0 && players[playerSlot[ch]].getState() == Player.STARTED)
        {
            try
            {
                players[playerSlot[ch]].stop();
            }
            catch (Exception e)
            {
                releasePending[ch] = 1;
            }

            stopping[ch] = 1;
        }
        else
        {
            startedFlags[ch] = 0;
        }

        releasePending[ch] = 1;
        requestedPlayer[ch] = -1;
        nextPlayer[ch] = -1;
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * The channel is always stopped first, and the request is only recorded for update. Nothing is
     * recorded while disabled or when the slot has no player, for example because loadSound
     * failed.
     */
    final void playTrack(int ch, int track, boolean loop)
    {
        stopTrack(ch);

        if (!active)
            return;

        if (players[track] == null)
            return;

        requestedPlayer[ch] = track;
        nextPlayer[ch] = track;
        loopFlags[ch] = loop;
    }

    /**
     * Channel 0 always loops and goes through playBgm; other channels play once.
     */
    final void play(int ch, int track)
    {
        if (ch == 0)
        {
            playBgm(track, true);
            return;
        }

        playTrack(ch, track, false);
    }

    /**
     * A negative track replays the last requested track with its stored loop flag. requestedTrack
     * is saved before the active check, so a track asked for while disabled is remembered for a
     * later play(0, -1).
     */
    private void playBgm(int track, boolean loop)
    {
        if (track < 0)
        {
            track = requestedTrack;
            loop = loopFlags[0];
        }
        else
        {
            requestedTrack = track;
        }

        if (!active)
            return;

        // Asking again for the track that is already starting or playing leaves it untouched.
        if (currentTrack == track && isReady(0))
            return;

        stopTrack(0);

        if (track < 0)
            return;

        playTrack(0, track, loop);
        currentTrack = track;
    }

    final void stopEffect()
    {
        stopTrack(1);
    }

    private void stopMain()
    {
        if (currentTrack >= 0)
        {
            currentTrack = -1;
            stopTrack(0);
        }
    }

    /**
     * Forgets the requested track as well, so play(0, -1) will not bring it back.
     */
    final void clearBgm()
    {
        requestedTrack = -1;
        stopMain();
    }

    /**
     * Stores the level for later starts and applies it at once to each channel that holds a
     * player; VolumeControl levels run from 0 to 100.
     */
    static void setVolume(int vol)
    {
        volume = vol;

        for (int i = 0; i < 3; i++)
        {
            if (playerSlot[i] < 0 || players[playerSlot[i]] == null)
                continue;

            VolumeControl voc = (VolumeControl)players[playerSlot[i]].getControl("VolumeControl");
            voc.setLevel(volume);
        }
    }

    private static void setChannelVolume(int ch, int value)
    {
        if (playerSlot[ch] < 0 || players[playerSlot[ch]] == null)
            return;

        VolumeControl voc = (VolumeControl)players[playerSlot[ch]].getControl("VolumeControl");
        voc.setLevel(value);
    }

    static void enable()
    {
        active = true;
    }

    /**
     * Keeps requestedTrack, so after enable a play(0, -1) resumes the same music.
     */
    final void disable()
    {
        stopMain();
        active = false;
    }

    public final void playerUpdate(Player player, String type, Object data) {}

    // Steps the player state machines, servicing channels from the highest down;
    // the first channel with pending work ends the call
    final void update()
    {
        long now = System.currentTimeMillis();
        long elapsed = now - lastUpdate;

        // Calls less than 20 ms apart do nothing; stopTrack also resets lastUpdate.
        if (elapsed < 20L)
            return;

        lastUpdate = now;

        for (int i = 0; i < 3; i++)
        {
            // i = 0, 1, 2 maps to channels 2, 1, 0.
            int ch = 3 - i - 1;
            int state;

            if (stopping[ch] > 0)
            {
                if (playerSlot[ch] < 0)
                {
                    stopping[ch] = 0;
                }
                else
                {
                    // A stop spans several calls. A player still STARTED gets stop again, the next
                    // call deallocates the PREFETCHED player back to REALIZED and ends, and the
                    // call after that clears the flags.
                    state = players[playerSlot[ch]].getState();

                    if (state == Player.STARTED)
                    {
                        if (startedFlags[ch] == 1)
                        {
                            try
                            {
                                players[playerSlot[ch]].stop();
                            }
                            catch (Exception e) {}
                        }
                    }
                    else if (releasePending[ch] > 0 && state == Player.PREFETCHED)
                    {
                        try
                        {
                            players[playerSlot[ch]].deallocate();
                            return;
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                    }
                    else
                    {
                        stopping[ch] = 0;
                        releasePending[ch] = 0;
                        startedFlags[ch] = 0;
                    }
                }
            }

            if (requestedPlayer[ch] < 0 && nextPlayer[ch] < 0)
                continue;

            // A newer start request replaces the slot being brought up.
            if (nextPlayer[ch] >= 0 && nextPlayer[ch] != playerSlot[ch])
            {
                requestedPlayer[ch] = nextPlayer[ch];
            }

            // Example: play(1, 5) on an idle channel sets requested and next to 5. The next update
            // adopts slot 5, then realizes, prefetches and starts it within that one call before
            // returning.
            if (playerSlot[ch] < 0)
                state = Player.UNREALIZED;
            else
                state = players[playerSlot[ch]].getState();

            // A realize failure leaves the player UNREALIZED, and the loop then ends through
            // break, so the next call tries again.
            if (state == Player.UNREALIZED)
            {
                playerSlot[ch] = requestedPlayer[ch];

                try
                {
                    players[requestedPlayer[ch]].realize();
                }
                catch (Exception e) {}

                state = players[playerSlot[ch]].getState();
            }

            if (state == Player.REALIZED)
            {
                // A REALIZED player from another slot is left as it is while the channel switches
                // to the requested slot; the player the channel already holds is prefetched.
                if (playerSlot[ch] != requestedPlayer[ch])
                {
                    playerSlot[ch] = requestedPlayer[ch];
                    players[playerSlot[ch]].getState();
                }
                else
                {
                    try
                    {
                        players[requestedPlayer[ch]].prefetch();
                    }
                    catch (Exception e) {}
                }

                state = players[playerSlot[ch]].getState();
            }

            if (state == Player.PREFETCHED)
            {
                // Before switching to another sound, the current prefetched player is deallocated
                // and the call ends; the next call finds it REALIZED and switches slots.
                if (requestedPlayer[ch] >= 0 && requestedPlayer[ch] != playerSlot[ch])
                {
                    try
                    {
                        players[playerSlot[ch]].deallocate();
                        return;
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }

                // A PREFETCHED player with nothing waiting to start, such as a one-shot sound that
                // has ended, just drops the request.
                if (nextPlayer[ch] == -1)
                {
                    requestedPlayer[ch] = -1;
                    return;
                }

                // A loop count of -1 repeats forever and 1 plays once. The media time is rewound
                // so a reused player starts from the beginning, and the volume is set both before
                // and after start.
                if (startedFlags[ch] != 1)
                {
                    try
                    {
                        players[playerSlot[ch]].setLoopCount(loopFlags[ch] ? -1 : 1);
                        players[playerSlot[ch]].setMediaTime(0L);
                        setChannelVolume(ch, volume);
                        players[playerSlot[ch]].start();
                        setChannelVolume(ch, volume);
                    }
                    catch (Exception e) {}

                    // The flag is set even when start threw, so a failed start is not retried.
                    startedFlags[ch] = 1;
                    nextPlayer[ch] = -1;
                    return;
                }

                state = players[playerSlot[ch]].getState();
            }

            // Once playing, the channel has no pending work left.
            if (state == Player.STARTED)
            {
                requestedPlayer[ch] = -1;
                nextPlayer[ch] = -1;
            }

            if (state == Player.STARTED)
                return;

            // Reached when the player is not yet playing after this call's steps, for example
            // after a failed realize; lower channels wait for a later call.
            break;
        }
    }

    /**
     * Closes any player already in the slot, then tries Manager.createPlayer up to 11 times, with
     * a garbage collection and a 10 ms pause between attempts. If every attempt fails,
     * players[slot] stays null, addPlayerListener throws and the method returns false.
     */
    private boolean createMidiPlayer(int slot, byte[] data, int offset, int length)
    {
        if (players[slot] != null)
        {
            players[slot].close();
            players[slot] = null;
        }

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
            int retry = 0;

            do
            {
                Thread.yield();

                try
                {
                    players[slot] = Manager.createPlayer(bais, "audio/midi");
                }
                catch (Exception e) {}

                System.gc();

                if (players[slot] == null)
                {
                    if (++retry > 10)
                        break;

                    Thread.sleep(10L);
                }
            } while (players[slot] == null);

            bais.close();
            players[slot].addPlayerListener(this);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Uses the same retry scheme as createMidiPlayer, but only when microedition.platform is
     * "j2me"; on other platforms the old player is closed and false is returned.
     */
    private boolean createWavPlayer(int slot, byte[] data, int offset, int length)
    {
        if (players[slot] != null)
        {
            players[slot].close();
            players[slot] = null;
        }

        try
        {
            if (!GameScreen.isJ2me())
                return false;

            if (!GameScreen.checkFontHeight())
            {
                // Drop the last 12 bytes and patch the RIFF chunk size to match
                length -= 12;
                // The size is written little-endian into bytes 4 to 7 of data in place: a length
                // of 1000 becomes 988, and 980 is stored as 0xD4 0x03 0x00 0x00.
                int dataSize = length - 8;

                for (int i = 0; i < 4; i++)
                {
                    data[offset + 4 + i] = (byte)(dataSize % 256);
                    dataSize /= 256;
                }
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
            int retry = 0;

            do
            {
                Thread.yield();

                try
                {
                    players[slot] = Manager.createPlayer(bais, "audio/x-wav");
                }
                catch (Exception e) {}

                System.gc();

                if (players[slot] == null)
                {
                    if (++retry > 10)
                        break;

                    Thread.sleep(10L);
                }
            } while (players[slot] == null);

            bais.close();
            players[slot].addPlayerListener(this);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * With data null, the slot is rebuilt from its stored copy, which must already exist;
     * otherwise the bytes are first copied into sounds[slot]. Any WAV size patch edits whichever
     * array data refers to. The first four bytes choose the decoder: "RIFF" for WAV and "MThd" for
     * MIDI, with any other header returning false.
     */
    final boolean loadSound(int slot, byte[] data, int offset, int length)
    {
        if (data == null)
        {
            data = sounds[slot];
            offset = 0;
            length = sounds[slot].length;
        }
        else
        {
            sounds[slot] = new byte[length];
            System.arraycopy(data, offset, sounds[slot], 0, length);
        }

        if (data[offset + 0] == 'R' && data[offset + 1] == 'I' && data[offset + 2] == 'F' && data[offset + 3] == 'F')
        {
            return createWavPlayer(slot, data, offset, length);
        }

        if (data[offset + 0] == 'M' && data[offset + 1] == 'T' && data[offset + 2] == 'h' && data[offset + 3] == 'd')
        {
            return createMidiPlayer(slot, data, offset, length);
        }

        return false;
    }
}
