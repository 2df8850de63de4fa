/*
 * Checks LocationManager.parseTopology on hand-written plant JSON. The first test builds one plant
 * with a zone and three modules. It checks levels, parent links and the device fields of a vdp
 * module and a switch module, and that a module without an id is skipped. The second test checks
 * that a new topology replaces the old one, and that rejected input returns false and leaves no
 * entities. Both tests use the shared instance, so only the entities of the latest parse count.
 */
package pro.surveillance.i.comfortlifecompanion.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.surveillance.i.comfortlifecompanion.model.location.DeviceEntity;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationEntity;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.model.location.VdpEntity;

@RunWith(RobolectricTestRunner.class)
public class TopologyTest {

    private final LocationManager locations = LocationManager.getInstance();

    @Test
    public void plantZonesAndModulesAreLinkedWithTheirLevels() throws Exception {
        // The zone and all modules get the plant as their parent; modules are not placed under the
        // zone.
        assertTrue(locations.parseTopology(new JSONObject("{'plant': {'id': 'p', 'name': 'Home',"
                + " 'zones': [{'id': 'z', 'name': 'Hall'}],"
                + " 'modules': [{'id': 'door', 'name': 'Door', 'device': {'model': 'vdp', 'brand': 'b', 'deviceUid': 'CAM-1', 'devicePassword': 'pw',"
                + "                'status': [{'capability': 'call', 'value': 'idle'}]}},"
                + "             {'id': 'lamp', 'name': 'Lamp', 'device': {'model': 'switch'}},"
                + "             {'name': 'no id', 'device': {'model': 'vdp'}}]}}")));

        LocationEntity plant = locations.getLocationEntity("p");
        assertEquals("PLANT", plant.getLevel());
        assertNull(plant.getParentLocation());
        LocationEntity zone = locations.getLocationEntity("z");
        assertEquals("ZONE", zone.getLevel());
        assertSame(plant, zone.getParentLocation());

        // A "vdp" model yields a VdpEntity carrying the uid, the password and its one status
        // entry. "switch" yields a plain DeviceEntity.
        VdpEntity door = (VdpEntity) locations.getLocationEntity("door");
        assertEquals("MODULE", door.getLevel());
        assertSame(plant, door.getParentLocation());
        assertEquals("Door", door.getName());
        assertEquals("CAM-1", door.getDeviceUid());
        assertEquals("pw", door.getDevicePassword());
        assertEquals(1, door.getStatuses().size());
        // toString must leave out the device password.
        assertFalse("the password is not logged", door.toString().contains("pw"));

        DeviceEntity lamp = (DeviceEntity) locations.getLocationEntity("lamp");
        assertFalse(lamp instanceof VdpEntity);
        assertEquals("switch", lamp.getModel());
        // A lookup by null returns null, which the test takes to mean the id-less module was not
        // stored under a null key.
        assertNull("a module without id is skipped", locations.getLocationEntity(null));
    }

    @Test
    public void aNewTopologyReplacesTheOldAndABadOneLeavesNothing() throws Exception {
        // The first parse's result is not checked; the test cares only that the second one
        // replaces it.
        locations.parseTopology(new JSONObject("{'plant': {'id': 'old'}}"));
        assertTrue(locations.parseTopology(new JSONObject("{'plant': {'id': 'new'}}")));
        assertNull(locations.getLocationEntity("old"));

        // A non-object plant, a missing plant and null input each return false. After them nothing
        // from the last good parse remains.
        assertFalse(locations.parseTopology(new JSONObject("{'plant': 'not an object'}")));
        assertFalse(locations.parseTopology(new JSONObject("{}")));
        assertFalse(locations.parseTopology(null));
        assertNull(locations.getLocationEntity("new"));
    }
}
