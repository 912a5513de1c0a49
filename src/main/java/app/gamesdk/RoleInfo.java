/*
 * Holds one game role's details in private fields, each with a plain getter and a setter that
 * stores the value as given.
 */
package app.gamesdk;

public class RoleInfo {
    /**
     * Every string field starts non-null: ids and times as "0", and names as empty or "0". An
     * unset role therefore reads as role "0" on server "0", and a getter returns null only after
     * its setter was passed null.
     */
    private String roleId = "0";
    private String roleName = "";
    private String serverID = "0";
    private String serverName = "0";
    private String roleCTime = "0";
    /**
     * Level and dataType default to 0, and neither setter checks its range.
     */
    private int level = 0;
    private String openUID = "";
    private String roleLevelMTime = "0";
    private int dataType = 0;

    public int getDataType() {
        return dataType;
    }

    public int getLevel() {
        return level;
    }

    public String getOpenUID() {
        return openUID;
    }

    public String getRoleCTime() {
        return roleCTime;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevelMTime() {
        return roleLevelMTime;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerID() {
        return serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOpenUID(String openUID) {
        this.openUID = openUID;
    }

    public void setRoleCTime(String roleCTime) {
        this.roleCTime = roleCTime;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevelMTime(String roleLevelMTime) {
        this.roleLevelMTime = roleLevelMTime;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
