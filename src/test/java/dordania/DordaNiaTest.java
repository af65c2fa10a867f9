package dordania;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DordaNiaTest {

    @Test
    void helpPrintsTheArgumentsAndExitsWithOne() throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "dordania.DordaNia", "-help").start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(out.contains("-passw   RabbitMq password"), out);
    }

    @Test
    void passwordIsMandatoryAndVerboseTakesNoValue() throws Exception {
        DordaNia.password = null;
        DordaNia.debug = false;
        Exception ex = assertThrows(Exception.class, () -> DordaNia.main(new String[] {"-u", "guest", "-t", "0"}));
        assertEquals("Missing mandatory cmd args! Use -help for hint", ex.getMessage());
        DordaNia.main(new String[] {"-verbose", "-passw", "secret", "-q", "q1", "-t", "0"});
        assertTrue(DordaNia.debug);
        assertEquals("secret", DordaNia.password);
        assertEquals("q1", DordaNia.sQueue);
    }
}
