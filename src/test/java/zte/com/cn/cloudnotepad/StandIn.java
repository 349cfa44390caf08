/*
 * Shared test helpers for running the app against outside pieces. A StandIn starts a separate JVM
 * running a single-file Java server from stubs/servers and reads its first output line to learn
 * the port. It must be closed to stop that process, so it suits try-with-resources.
 * installAccountService wires a Robolectric-built AccountService into package resolution and
 * binding. waitFor polls a condition while draining the main looper, so callbacks posted by
 * background work get to run.
 */
package zte.com.cn.cloudnotepad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.zx.AuthComp.AccountService;

/**
 * Test helpers: a stand-in server from stubs/servers run as its own process, and waiting on the app's
 * background work while its main looper runs.
 */
public class StandIn implements AutoCloseable {
    private final Process process;
    /**
     * Port parsed from the server's first output line; url builds loopback addresses from it.
     */
    public final int port;

    /**
     * Runs the .java source file directly with the same Java home as the tests. Extra args follow
     * the file path and go to the server's main method.
     */
    public StandIn(String server, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/servers/" + server + ".java"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so the first line read is whatever the
        // server printed first, including a startup error, which then shows in the failure
        // message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readLine blocks until the server prints a line, and returns null if the process exits
        // with no output.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening on ")) {
            fail(server + " did not start: " + line);
        }
        // For example, "listening on 53017" gives port 53017.
        port = Integer.parseInt(line.substring("listening on ".length()));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the process to stop and waitFor blocks until it has exited, so the next
        // test does not start beside a running server.
        process.destroy();
        process.waitFor();
    }

    /** Registers the stand-in account service for its intent, as if the account app were installed. */
    public static void installAccountService(Application app) {
        // The service is created once here, and its onBind(null) binder is what binding to this
        // component returns afterwards.
        ServiceController<AccountService> service = Robolectric.buildService(AccountService.class).create();
        ComponentName name = new ComponentName(app, AccountService.class);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        // The ResolveInfo lets code that resolves AccountService.ACTION find this component. The
        // mapping on the next line then hands back the binder without a real connection.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AccountService.ACTION), info);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, roughly ten seconds. The main looper is idled
        // before each sleep so results posted from background threads are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle and check after the loop catches a result that arrived during the final
        // sleep; only then does the test fail with "timed out".
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }
}
