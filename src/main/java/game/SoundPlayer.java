/*
 * Static audio front end over the MIDP media API: music and effects are picked by index into fixed
 * file-name tables and played through Players that createPlayer builds from bundled resources.
 * playMusic builds a new Player on each call and records its track and loop mode. saveTrack copies
 * those aside so resumeMusic can replay the track later. Sound starts disabled, so nothing plays
 * until unmute, and mute only blocks later starts. loadEffects must run before playEffect.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static Player[] sounds;
    private static Player musicPlayer;

    private static String[] musicFiles = {"shandong.mid", "open.mid", "city1.mid", "city2.mid", "yewai1.mid", "yewai2.mid", "zhandou.mid", "jilie.mid", "win.mid", "fail.mid"};

    private static String[] effectFiles = {"jian.wav"};

    /**
     * Index of the current music, -1 after stopMusic; saveTrack copies it together with loop.
     */
    private static int trackIndex = -1;
    private static boolean loop = false;
    private static int saveIndex = -1;
    private static boolean saveLoop = false;
    private static boolean soundEnabled = false;

    public static void loadEffects() {
        sounds = new Player[effectFiles.length];
        for (int i = 0; i < effectFiles.length; i++) {
            sounds[i] = createPlayer(effectFiles[i]);
        }

    }

    public static void playMusic(int track, boolean isLoop) {
        trackIndex = track;
        musicPlayer = createPlayer(musicFiles[track]);
        if (isLoop) {
            loop = true;

            // A loop count of -1 repeats the track until it is stopped.
            startPlayer(musicPlayer, -1);

        } else {
            startPlayer(musicPlayer, 1);

            loop = false;
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            musicPlayer.close();
        }
        // Clearing trackIndex means a saveTrack after stopping records no track, so resumeMusic
        // then does nothing.
        musicPlayer = null;
        trackIndex = -1;
    }

    public static void saveTrack() {
        saveIndex = trackIndex;
        saveLoop = loop;
    }

    /**
     * Replays the saved track from the start with the loop flag it was playing with.
     */
    public static void resumeMusic() {
        if (saveIndex == -1) {
            return;
        }

        if (saveLoop) {
            playMusic(saveIndex, true);

        } else {
            playMusic(saveIndex, false);
        }

    }

    public static void playEffect(int index) {
        // index points into effectFiles; sounds is null until loadEffects has run.
        startPlayer(sounds[index], 1);
    }

    public static void mute() {
        soundEnabled = false;
    }

    public static void unmute() {
        soundEnabled = true;
    }

    public static boolean isMuted() {
        return !soundEnabled;
    }

    private static void startPlayer(Player p, int loop) {
        // Muted state or a null Player skips the start silently; a failing setLoopCount is printed
        // and the start still goes ahead.
        if (soundEnabled && p != null) {
            try {
                try {
                    p.setLoopCount(loop);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                p.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    private static final Player createPlayer(String fileName) {
        String type = "";
        // Resources are read from the classpath root; the MIME type follows the file extension,
        // and an unknown extension passes an empty type.
        InputStream is = String.class.getResourceAsStream("/" + fileName);
        Player p = null;
        try {
            if (fileName.endsWith("amr")) {
                type = "audio/amr";
            } else if (fileName.endsWith("mid")) {
                type = "audio/midi";
            } else if (fileName.endsWith("wav")) {
                type = "audio/x-wav";
            } else if (fileName.endsWith("aac")) {
                type = "audio/3gp";
            }
            p = Manager.createPlayer(is, type);
            // Realizing and prefetching here moves loading work ahead of start; any failure prints
            // and returns null, which startPlayer then skips.
            p.realize();
            p.prefetch();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

}
