/*
 * A device entity for the "vdp" model that also carries a device uid and password. Command
 * handling uses these to open a floating camera player.
 */
package pro.surveillance.i.comfortlifecompanion.model.location;

public class VdpEntity extends DeviceEntity {

    protected String deviceUid;
    protected String devicePassword;

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    @Override
    public String toString()
    {
        // A null password prints as "null"; any other value prints as four asterisks.
        String toString = super.toString();
        // The password is masked since this text ends up in the logs
        toString += " -- " + this.deviceUid + " -- " + (this.devicePassword == null ? null : "****");

        return toString;
    }
}
