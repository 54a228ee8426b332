package com.eltelor.modules.dts.editor.tql.test;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

import standin.server.StandinServer;

/**
 * Runs the first commit's TQL tests (tql/test, in src/main) against the stand-in server started in
 * this JVM on localhost:7447 with stubs/data/sample.txt, the connection TQLTestUtils uses.
 * SampleUnitTest is left out: it fails by design. TQLSlipChecks runs only here (its name keeps the
 * build's test scan from running it without the server).
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
    SimpleSelectTest.class,
    SimpleCollectionTest.class,
    NumericOpsTest.class,
    SimpleExportTest.class,
    VariableTest.class,
    AddDelConceptsTest.class,
    AddDellNSTest.class,
    TQLSlipChecks.class
})
public class TQLJobsTest {

    private static StandinServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = new File("stubs/data/sample.txt");
        if (!data.exists())
            data = new File("../stubs/data/sample.txt");
        // A fixed port, not 0, since the suite's tests connect to localhost:7447 through
        // TQLTestUtils.
        server = StandinServer.start(7447, "dtsjboss", "dtsadminuser", "<dts-password>", data);
    }

    @AfterClass
    public static void stopServer() {
        // server stays null when the start threw.
        if (server != null)
            server.stop();
    }
}
