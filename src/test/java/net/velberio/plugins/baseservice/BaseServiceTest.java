/*
 * Checks, under Robolectric, that a SostaService for Ambiente.Test reports version name 5.12.43
 * and that urlForResource puts the resource name and then the id under /sosta/ on the local server
 * at port 8765.
 */
package net.velberio.plugins.baseservice;

import static org.junit.Assert.assertEquals;

import net.velberio.plugins.sostaservice.SostaService;
import net.velberio.plusnetworking.Ambiente;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

    @Test
    public void readsTheVersionFromBuildConfigAndBuildsResourceUrls() {
        BaseService service = new SostaService(RuntimeEnvironment.getApplication(), Ambiente.Test);
        assertEquals("5.12.43", service.getVersionName());
        assertEquals("http://127.0.0.1:8765/sosta/SosteAttive/T-100", service.urlForResource("SosteAttive", "T-100"));
    }
}
