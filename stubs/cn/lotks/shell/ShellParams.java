// Stand-in for the LOT ad SDK (not rebuilt here): the app's identity handed to the SDK.
package cn.lotks.shell;

public class ShellParams {
    public String versionName;
    public String appId;
    public String cid;

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }
}
