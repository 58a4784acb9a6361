package net.sf.alnorix.launcher;

import static net.sf.alnorix.launcher.ApplicationLauncherTest.assertContains;
import static net.sf.alnorix.launcher.ApplicationLauncherTest.java;
import static net.sf.alnorix.launcher.ApplicationLauncherTest.write;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged launcher jar with <code>java -jar</code>, after the <code>package</code> phase.
 */
public class ApplicationLauncherIT
{

    /**
     * Folder holding the launcher jar, its config file, its lib folder and a working directory
     */
    @TempDir
    File dir;

    /**
     * Base directory: with no --b, the folder of the launcher jar is the base directory.
     * @throws Exception in case of failure
     */
    @Test
    void jarFolderIsDefaultBaseDir() throws Exception
    {
        File home = new File( dir, "home" );
        File classes = new File( dir, "classes" );
        ApplicationLauncherTest.compileApplication( classes );
        ApplicationLauncherTest.installApplication( classes, new File( home, "lib" ), new File( home, "lib" ) );
        write( new File( home, "sfac-launcher.properties" ), "main.class=app.Echo\nlib.path=lib\n" );
        File jar = new File( home, "sfac-launcher.jar" );
        Files.copy( new File( System.getProperty( "launcher.jar" ) ).toPath(), jar.toPath() );
        File work = new File( dir, "work" );
        work.mkdirs();
        assertContains( java( work, "-jar", jar.getPath(), "a" ), "ECHO [a]" );
    }
}
