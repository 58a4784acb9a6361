package net.sf.alnorix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as its users do, in a child JVM on the launcher's classes, to start a small
 * application that is compiled and put in jars at test time, so that it is on no class path.
 */
public class ApplicationLauncherTest
{

    /**
     * Compiled classes of the test application
     */
    @TempDir
    static File appClasses;

    /**
     * Working directory of the launcher, and so its default base directory
     */
    @TempDir
    File dir;

    /**
     * Compile the test application into <code>appClasses</code>.
     * @throws Exception in case of failure
     */
    @BeforeAll
    static void compile() throws Exception
    {
        compileApplication( appClasses );
    }

    /**
     * Launch: the main class and the class it uses come from the jars of two lib folders.
     * @throws Exception in case of failure
     */
    @Test
    void launchesMainClassFromJarsOfLibPath() throws Exception
    {
        installApplication( appClasses, new File( dir, "lib1" ), new File( dir, "lib2" ) );
        assertContains( launch( "--d", "lib1;lib2", "--c", "app.Echo", "a", "b" ), "ECHO [a, b]" );
    }

    /**
     * Recursive search: a jar in a sub-folder of the lib path is found with --r only.
     * @throws Exception in case of failure
     */
    @Test
    void searchesSubFoldersOnlyWhenRecursive() throws Exception
    {
        installApplication( appClasses, new File( dir, "lib/sub" ), new File( dir, "lib" ) );
        assertContains( launch( "--d", "lib", "--c", "app.Echo" ), "Failed to start application 'app.Echo'" );
        assertContains( launch( "--r", "--d", "lib", "--c", "app.Echo" ), "ECHO []" );
    }

    /**
     * Config file: the default file, or the one given with --e, overrides the command line.
     * @throws Exception in case of failure
     */
    @Test
    void configFileOverridesCommandLine() throws Exception
    {
        installApplication( appClasses, new File( dir, "lib" ), new File( dir, "lib" ) );
        write( new File( dir, "sfac-launcher.properties" ), "main.class=app.Echo\nlib.path=lib\nextra.params=x y\n" );
        assertContains( launch( "--c", "no.Such", "--d", "none", "a" ), "ECHO [x, y]" );
        write( new File( dir, "conf/other.properties" ), "main.class=app.Echo\nlib.path=lib\nextra.params=z\n" );
        assertContains( launch( "--e", "conf/other.properties", "a" ), "ECHO [z]" );
    }

    /**
     * Resource: /sfac-laucher.properties on the launcher's class path is read and overrides the
     * command line.
     * @throws Exception in case of failure
     */
    @Test
    void readsResourceFromLauncherClassPath() throws Exception
    {
        installApplication( appClasses, new File( dir, "lib" ), new File( dir, "lib" ) );
        File resources = new File( dir, "resources" );
        write( new File( resources, "sfac-laucher.properties" ), "main.class=app.Echo\nlib.path=lib\n" );
        String classPath = launcherClassPath() + File.pathSeparator + resources;
        assertContains( java( dir, "-cp", classPath, ApplicationLauncher.class.getName(), "--c", "no.Such", "r" ),
                        "ECHO [r]" );
    }

    /**
     * Base directory: --b resolves the lib path and the config file given with --e.
     * @throws Exception in case of failure
     */
    @Test
    void baseDirResolvesLibPathAndConfigFile() throws Exception
    {
        File base = new File( dir, "base" );
        installApplication( appClasses, new File( base, "lib" ), new File( base, "lib" ) );
        write( new File( base, "conf/app.properties" ), "main.class=app.Echo\nlib.path=lib\n" );
        assertContains( launch( "--b", "base", "--e", "conf/app.properties", "a" ), "ECHO [a]" );
    }

    /**
     * Help: --h and --? print the usage, exit with status 0 and start nothing.
     * @throws Exception in case of failure
     */
    @Test
    void helpPrintsUsageAndStartsNothing() throws Exception
    {
        installApplication( appClasses, dir, dir );
        for ( String option : new String[] { "--h", "--?" } )
        {
            String output = launch( option, "--c", "app.Echo" );
            assertContains( output, "Usage:" );
            assertFalse( output.contains( "ECHO" ), output );
        }
    }

    /**
     * Verbose: --v prints the consolidated properties, the jars found and the launched class.
     * @throws Exception in case of failure
     */
    @Test
    void verbosePrintsPropertiesJarsAndLaunch() throws Exception
    {
        installApplication( appClasses, new File( dir, "lib" ), new File( dir, "lib" ) );
        String output = launch( "--v", "--d", "lib", "--c", "app.Echo", "a" );
        for ( String expected : new String[] { "Consolidated launcher properties:", "main.class = app.Echo",
            "echo.jar", "line.jar", "Launch class app.Echo", "args = [a]", "ECHO [a]" } )
        {
            assertContains( output, expected );
        }
    }

    /**
     * Errors: each prints its message and the usage, and starts nothing.
     * @throws Exception in case of failure
     */
    @Test
    void errorsPrintMessageAndUsage() throws Exception
    {
        installApplication( appClasses, dir, dir );
        for ( String[] error : new String[][] {
            { "--c must be followed by main class name", "--c", "app.Echo", "a", "--c" },
            { "Main class name is mandatory!", "a" },
            { "Failed to start application 'no.Such'", "--c", "no.Such" } } )
        {
            String output = launch( Arrays.copyOfRange( error, 1, error.length ) );
            assertContains( output, error[ 0 ] );
            assertContains( output, "Usage:" );
            assertFalse( output.contains( "ECHO" ), output );
        }
    }

    /**
     * Options among the application arguments keep their order, and a missing lib folder or a file
     * in the lib path is skipped while the others are still searched.
     * @throws Exception in case of failure
     */
    @Test
    void keepsArgumentOrderAndSkipsMissingLibFolder() throws Exception
    {
        installApplication( appClasses, new File( dir, "lib" ), new File( dir, "lib" ) );
        assertContains( launch( "foo", "--d", "missing;lib/line.jar;lib", "--c", "app.Echo", "bar" ),
                        "ECHO [foo, bar]" );
    }

    /**
     * Run the launcher's classes with the given arguments in <code>dir</code>.
     * @param args the launcher arguments
     * @return what the launcher printed
     * @throws Exception in case of failure
     */
    private String launch( String... args ) throws Exception
    {
        List<String> javaArgs = new ArrayList<String>( Arrays.asList( "-cp", launcherClassPath(),
                                                                      ApplicationLauncher.class.getName() ) );
        javaArgs.addAll( Arrays.asList( args ) );
        return java( dir, javaArgs.toArray( new String[ 0 ] ) );
    }

    /**
     * Return where the launcher's classes were loaded from.
     * @return the class path entry of the launcher
     * @throws Exception in case of failure
     */
    private static String launcherClassPath() throws Exception
    {
        return new File( ApplicationLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI() )
            .getPath();
    }

    /**
     * Assert that the output contains the expected text.
     * @param output the launcher output
     * @param expected the text to find
     */
    static void assertContains( String output, String expected )
    {
        assertTrue( output.contains( expected ), output );
    }

    /**
     * Run a child JVM of the current Java installation, which must exit with status 0.
     * @param workDir the working directory
     * @param javaArgs the arguments of the java command
     * @return what the JVM printed on its standard output and error
     * @throws Exception in case of failure
     */
    static String java( File workDir, String... javaArgs ) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath() );
        command.addAll( Arrays.asList( javaArgs ) );
        Process process = new ProcessBuilder( command ).directory( workDir ).redirectErrorStream( true ).start();
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertEquals( 0, process.waitFor(), output );
        return output;
    }

    /**
     * Compile the test application: app.Echo prints its arguments formatted by app.Line.
     * @param classes the output directory
     * @throws Exception in case of failure
     */
    static void compileApplication( File classes ) throws Exception
    {
        File echo = write( new File( classes, "Echo.java" ), "package app; public class Echo { public static void "
            + "main( String[] args ) { System.out.println( \"ECHO \" + Line.of( args ) ); } }" );
        File line = write( new File( classes, "Line.java" ), "package app; public class Line { public static String "
            + "of( String[] args ) { return java.util.Arrays.toString( args ); } }" );
        assertEquals( 0, ToolProvider.getSystemJavaCompiler()
            .run( null, null, null, "-d", classes.getPath(), echo.getPath(), line.getPath() ) );
    }

    /**
     * Put app.Echo in echoDir/echo.jar and app.Line in lineDir/line.jar.
     * @param classes the compiled test application
     * @param echoDir the directory of the main class jar
     * @param lineDir the directory of the jar it uses
     * @throws Exception in case of failure
     */
    static void installApplication( File classes, File echoDir, File lineDir ) throws Exception
    {
        for ( String name : new String[] { "Echo", "Line" } )
        {
            File jarDir = name.equals( "Echo" ) ? echoDir : lineDir;
            jarDir.mkdirs();
            File jarFile = new File( jarDir, name.toLowerCase() + ".jar" );
            try ( JarOutputStream out = new JarOutputStream( new FileOutputStream( jarFile ) ) )
            {
                out.putNextEntry( new JarEntry( "app/" + name + ".class" ) );
                out.write( Files.readAllBytes( new File( classes, "app/" + name + ".class" ).toPath() ) );
            }
        }
    }

    /**
     * Write a text file, creating its directory.
     * @param file the file to write
     * @param text its content
     * @return the file
     * @throws Exception in case of failure
     */
    static File write( File file, String text ) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        return file;
    }
}
