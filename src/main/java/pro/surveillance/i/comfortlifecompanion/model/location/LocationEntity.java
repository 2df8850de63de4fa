/*
 * A node of the plant's location tree. It holds uid, name, type and level strings plus a link to
 * the parent node, with accessors (type has a setter but no getter) and a toString for logs.
 */
package pro.surveillance.i.comfortlifecompanion.model.location;

/**
 * A place of the topology: the plant, a zone or a module, linked to the place that holds it.
 */
public class LocationEntity {

    protected String uid;
    protected String name;
    protected String type;
    protected String level;
    /**
     * Null for the top of the tree; toString then prints "parent: null".
     */
    protected LocationEntity parentLocation;

    public LocationEntity() {
    }

    public LocationEntity(String uid, String name, String type, String level, LocationEntity parentLocation) {
        this.uid = uid;
        this.name = name;
        this.type = type;
        this.level = level;
        this.parentLocation = parentLocation;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public LocationEntity getParentLocation() {
        return parentLocation;
    }

    public void setParentLocation(LocationEntity parentLocation) {
        this.parentLocation = parentLocation;
    }

    @Override
    public String toString()
    {
        // Prints only the parent's uid, so printing a node doesn't walk the whole chain. For
        // example, level L, uid u2, name N, type T and a parent with uid u1 give "L -- u2 -- N --
        // T -- parent: u1".
        return this.level + " -- " + this.uid + " -- " + this.name + " -- " + this.type
                + " -- parent: " + (this.parentLocation == null ? null : this.parentLocation.getUid());
    }
}
