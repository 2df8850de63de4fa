/*
 * Represents a device within the location tree. It adds model, submodel and brand strings and a
 * list of capability statuses to the base location data. LocationManager fills it from the
 * topology JSON through the no-argument constructor and setters, and command handling compares the
 * model with "vdp" to decide what to do.
 */
package pro.surveillance.i.comfortlifecompanion.model.location;

import java.util.ArrayList;

public class DeviceEntity extends LocationEntity {

    protected String model;
    protected String submodel;
    protected String brand;

    /**
     * Statuses are kept in topology order. The first two constructors start with an empty list.
     * The third stores the caller's list reference, so a null passed there makes addStatus throw.
     */
    protected ArrayList<StatusEntity> statuses;

    public DeviceEntity() {
        super();

        statuses = new ArrayList<StatusEntity>();
    }

    public DeviceEntity(String uid, String name, String type, String level, LocationEntity parentLocation) {
        super(uid, name, type, level, parentLocation);

        statuses = new ArrayList<StatusEntity>();
    }

    public DeviceEntity(String uid, String name, String type, String level, LocationEntity parentLocation, String model, String submodel, String brand, ArrayList<StatusEntity> statuses) {
        super(uid, name, type, level, parentLocation);

        this.model = model;
        this.submodel = submodel;
        this.brand = brand;

        this.statuses = statuses;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSubmodel() {
        return submodel;
    }

    public void setSubmodel(String submodel) {
        this.submodel = submodel;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this entity's statuses.
     */
    public ArrayList<StatusEntity> getStatuses() {
        return statuses;
    }

    public void addStatus(StatusEntity statusEntity) {
        statuses.add(statusEntity);
    }

    @Override
    public String toString()
    {
        // Appends the device fields to the base text. Null fields print as "null".
        String toString = super.toString();
        toString += " -- DEVICE -- " + this.model + " -- " + this.submodel + " -- " + this.brand;

        return toString;
    }
}
