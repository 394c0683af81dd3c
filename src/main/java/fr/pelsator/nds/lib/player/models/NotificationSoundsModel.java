/*
 * Holds two fixed sound strings, one for problems and one for recoveries, and picks between them
 * by state text.
 */
package fr.pelsator.nds.lib.player.models;

public class NotificationSoundsModel {
    private final String problemSounds;
    private final String recoverySounds;

    public NotificationSoundsModel(String defaultProblemSounds, String defaultRecoverySounds) {
        this.problemSounds = defaultProblemSounds;
        this.recoverySounds = defaultRecoverySounds;
    }

    public String getDefaultProblemSounds() {
        return problemSounds;
    }

    public String getDefaultRecoverySounds() {
        return recoverySounds;
    }

    /**
     * Exact, case-sensitive match: "OK" or "UP" gives the recovery sounds, anything else, such as
     * "ok" or "DOWN", the problem sounds; a null match throws.
     */
    public String getSounds(String match) {
        if (!match.equals("OK")) {
            if (!match.equals("UP")) {
                return this.problemSounds;
            }
        }

        return this.recoverySounds;
    }
}
