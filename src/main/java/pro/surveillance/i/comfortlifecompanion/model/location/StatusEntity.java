package pro.surveillance.i.comfortlifecompanion.model.location;

/**
 * One status of a device: a capability and its value.
 */
public class StatusEntity {

    protected String capability;
    protected String value;

    public StatusEntity(String capability, String value) {
        this.capability = capability;
        this.value = value;
    }
}
