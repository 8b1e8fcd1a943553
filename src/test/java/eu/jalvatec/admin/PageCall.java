package eu.jalvatec.admin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not part of the default test run: starts the app and sends it one call
 * of the page's, -Dmethod with -Doptions (JSON). For discover, -Dservices announces services, each
 * "name,type,host,port", or "name,type" for one whose resolve fails, separated by ";". Prints the
 * answer that the bridge sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PageCall {

    @Test
    public void run() throws Exception {
        PageBridge page = new PageBridge();
        String id = page.send(System.getProperty("method"), System.getProperty("options", "{}"));
        for (String service : System.getProperty("services", "").split(";")) {
            String[] f = service.split(",");
            if (f.length > 1) page.announce(f[0], f[1], f.length > 2 ? f[2] : null, f.length > 3 ? Integer.parseInt(f[3]) : 0);
        }
        System.out.println(page.answer(id));
    }
}
