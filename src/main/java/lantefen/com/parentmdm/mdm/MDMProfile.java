/*
 * Serializable record of one profile: its name, ids, display name, icon and icon color, plus an
 * installed flag.
 */
package lantefen.com.parentmdm.mdm;

import java.io.Serializable;

public class MDMProfile implements Serializable {
    String profileName;
    String profileId;
    String profileDisplayName;
    String profileIcon;
    String profileIconColor;
    String pid;
    boolean installed = false;


    /**
     * The display name starts as profileName, the icon as an empty string and the icon color as
     * "#ffffff"; installed starts false.
     */
    public MDMProfile(String pid, String profileName, String profileId) {
        this.pid = pid;
        this.profileId = profileId;
        this.profileName = profileName;
        this.profileDisplayName = profileName;
        this.profileIcon = "";
        this.profileIconColor = "#ffffff";
    }

    public void setProfileDisplayName(String name) {
        profileDisplayName = name;
    }

    public void setProfileIcon(String icon) {
        profileIcon = icon;
    }

    public void setProfileIconColor(String color) {
        profileIconColor = color;
    }

    public String getProfileDisplayName() {
        return profileDisplayName;
    }

    public String getProfileIconColor() {
        return profileIconColor;
    }

    public String getProfileIcon() {
        return profileIcon;
    }

    /**
     * Only flips installed, turning true into false and false into true; nothing else changes.
     */
    public void sendCommand() {
        installed = installed ? false : true;
        return;
    }

}
