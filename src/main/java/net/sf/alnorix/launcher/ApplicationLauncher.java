package net.sf.alnorix.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * This class enables the execution of an application as a single executable jar.<br>
 * This requires the following sequence to be applied:
 * <ul>
 *    <li>a configuration file for the application execution is read</li>
 *    <li>a dedicated class loader is created that includes the libraries in separate jars</li>
 *    <li>the class loader loads the 'main' class passed as parameter</li>
 *    <li>the 'main' method is executed on the created class (through reflection)</li>
 * </ul>
 */
public class ApplicationLauncher
{

    /**
     * Key for setting the path of the base directory for resolving all relative paths<br>
     * default = the directory containing the sfac-launcher-xxx.jar.
     */
    public static final String BASE_DIR_KEY = "base.dir";
    
    /**
     * Key for setting the path to search for the actual application libraries<br>
     * This parameter can contain several paths separated by semicolons.<br>
     * default = the directory containing the sfac-launcher-xxx.jar.
     */
    public static final String LIB_PATH_KEY = "lib.path";
    
    /**
     * Key for specifying whether to perform recursive search into sub-directories of the lib path<br>
     * default = false.
     */
    public static final String RECURSIVE_LIB_SEARCH_KEY = "recursive.lib.search";
    
   /**
    * Key for specifying the qualified name of the class that must be launched
    */
    public static final String MAIN_CLASS_KEY = "main.class";

    /**
     * Key for specifying cmd line arguments that must be passed directly to the application
     */
     public static final String EXTRA_PARAMS_KEY = "extra.params";

     /**
      * Key for specifying launcher properties file path
      */
       public static final String LAUNCHER_PROPERTIES_KEY = "launcher.properties";
       
       /**
        * Key for setting the verbosity state of the execution.
        */
         public static final String VERBOSE_KEY = "verbose";
         
         /**
          * Key for specifying that help should be displayed
          */
           public static final String SHOW_HELP_KEY = "show.help";

    /**
     * Consolidated launcher property data
     */
    private Properties launcherProperties;

    /**
     * Constructor
     * @param cmdLineProperties the properties read from command line
     */
    public ApplicationLauncher( Properties cmdLineProperties )
    {
        // This same Properties object is filled by both loads below, so the caller's instance is
        // changed. Keys from the resource override command-line values, and keys from the config
        // file override both.
        this.launcherProperties = cmdLineProperties;
        boolean verbose = "true".equals( launcherProperties.get( VERBOSE_KEY ) );

        final URL resourceProperties = getClass().getResource( "/sfac-laucher.properties" );
        if ( resourceProperties != null )
        {
            try
            {
                System.out.println( "Load configuration properties from resource: " + resourceProperties );
                InputStream is = resourceProperties.openStream();
                this.launcherProperties.load( is );
                is.close();
                // Re-read because the resource may itself set verbose.
                verbose = "true".equals( launcherProperties.get( VERBOSE_KEY ) );
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( "Unable to read resource properties from: "
                        + resourceProperties.toExternalForm(), e );
            }
        }
        else if ( verbose )
        {
            System.out.println( "No resource named '/sfac-laucher.properties' found" );
        }

        // Now read the user specific configuration data
        final File baseDir = getBaseDir();
        final String configFilepath =
            launcherProperties.getProperty( ApplicationLauncher.LAUNCHER_PROPERTIES_KEY,
                                            "sfac-launcher.properties" );
        // A relative config path is taken from baseDir, not from the working directory.
        final File configFile = new File( baseDir, configFilepath );
        if ( configFile.exists() )
        {
            try
            {
                System.out.println( "Load configuration properties from file: " + configFile );
                // The resource above is loaded from a byte stream, which Properties reads as
                // ISO-8859-1. This file goes through a FileReader, which uses the platform default
                // charset.
                BufferedReader reader = new BufferedReader( new FileReader( configFile ) );
                this.launcherProperties.load( reader );
                reader.close();
            }
            catch ( Exception e )
            {
                throw new IllegalStateException( "Unable to read file properties from: "
                        + configFile.getAbsolutePath(), e );
            }
        }
        else if ( verbose )
        {
            System.out.println( "No config file named '" + configFile + "' found" );
        }
    }

    /**
     * Return the base directory of the launcher
     * @return the base directory
     */
    public File getBaseDir()
    {
        try
        {
            boolean verbose = "true".equals( launcherProperties.get( VERBOSE_KEY ) );
            String basePath = (String)launcherProperties.get( BASE_DIR_KEY );
            final File baseDir;
            if ( basePath != null )
            {
                baseDir = new File( basePath ).getCanonicalFile();
                if ( verbose ) System.out.println( "Base dir specified = " + baseDir );
            }
            else
            {
                // The class resource URL shows where the launcher was loaded from. For a jar its
                // file part looks like
                // "file:/opt/app/launcher.jar!/net/sf/alnorix/launcher/ApplicationLauncher.class".
                URL baseUrl = getClass().getResource( getClass().getSimpleName() + ".class" );
                basePath = baseUrl.getFile();
                final int exclamationIndex = basePath.indexOf( '!' );
                // The text before '!' is a file URI such as "file:/opt/app/launcher.jar". Going
                // through URI decodes escapes like %20 before the parent directory is taken.
                if ( exclamationIndex > 0 )
                {
                    // Resource is a jar file resource: extract the file name
                    File jarFile = new File( new URI( basePath.substring( 0, exclamationIndex ) ) );
                    baseDir = jarFile.getParentFile().getCanonicalFile();
                    if ( verbose ) System.out.println( "Base dir (deduced from jar file) = " + baseDir );
                }
                else
                {
                    // Directly take current directory
                    baseDir = new File( "" ).getCanonicalFile();
                    if ( verbose ) System.out.println( "Use default base dir = " + baseDir );
                }
            }
            return baseDir;
        }
        catch ( Exception e )
        {
            // Any failure, including a malformed URI, reaches callers only as an unchecked
            // IllegalStateException.
            throw new IllegalStateException( "Unable to evaluate base directory", e );
        }
    }

    /**
     * This method launches the configured application.
     * @throws java.lang.Exception in case of failure
     */
    public void launchApplication() throws Exception
    {
        boolean verbose = "true".equals( launcherProperties.get( VERBOSE_KEY ) );
        if ( verbose )
        {
            System.out.println( "Consolidated launcher properties:" );
            for ( Object key : launcherProperties.keySet() )
            {
                System.out.println( "   * " + key + " = " + launcherProperties.get( key ) );
            }
        }
        
        boolean showHelp = "true".equals( launcherProperties.get( SHOW_HELP_KEY ) );
        // Help ends the JVM with status 0 before any class loader is built or the main class is
        // checked.
        if ( showHelp )
        {
            displayUsage();
            System.exit( 0 );
        }

        // Create the dedicated class loader
        URLClassLoader classLoader = configureClassLoader( verbose );

        // Identify the 'main' class that must be executed
        String className = launcherProperties.getProperty( MAIN_CLASS_KEY, null );
        if ( className == null )
        {
            throw new IllegalArgumentException(
                "Main class name is mandatory!\n"
                    + "Please use --c command line switch or define main.class property" );
        }

        // Get the extra application parameters
        String argList = launcherProperties.getProperty( EXTRA_PARAMS_KEY, null );
        // Extra params were joined with single spaces, so an argument that itself contains a space
        // reaches the application as several arguments. Repeated spaces in a configured value
        // produce empty-string arguments.
        String args[] = ( argList == null ) ? new String[ 0 ] : argList.split( " " );

        if ( verbose )
        {
            System.out.println( "Launch class " + className );
            System.out.println( "    args = " + Arrays.toString( args ) );
        }

        // Load the main class using the dedicated class loader
        Class<?> clazz = classLoader.loadClass( className );

        // Only a main declared directly in this class is found, not an inherited one. It is
        // invoked with a null target, so it has to be static.
        Method main = clazz.getDeclaredMethod( "main", String[].class );

        // Launch the main method using reflection
        main.invoke( null, new Object[] { args } );
    }

    /**
     * Create a class loader containing the jars found in the lib path and set it as context class loader.
     * @param verbose indicates whether verbosity is required
     * @return the created class loader
     */
    private URLClassLoader configureClassLoader( boolean verbose )
    {
        boolean recursive = "true".equals( launcherProperties.get( RECURSIVE_LIB_SEARCH_KEY ) );
        // The default "." resolves to baseDir itself. Each semicolon-separated entry is trimmed
        // and resolved against baseDir.
        String pathList = launcherProperties.getProperty( LIB_PATH_KEY, "." );
        String paths[] = pathList.split( ";" );
        File baseDir = getBaseDir();

        List<URL> jarUrls = new ArrayList<URL>();
        for ( String path : paths )
        {
            try
            {
                File libDir = new File( baseDir, path.trim() ).getCanonicalFile();
                addJars( libDir, jarUrls, verbose, recursive );
            }
            catch ( IOException ioe )
            {
                // A failure on one path is reported, and the remaining paths are still scanned.
                System.err.println( "Error: unable to get jars from directory: '" + path + "'" );
                ioe.printStackTrace();
            }
        }

        // Create a urlclassloader for loading the libs
        URL urls[] = jarUrls.toArray( new URL[ jarUrls.size() ] );
        // The launcher's own loader is the parent, so under normal parent-first delegation its
        // classes take precedence over the same classes in the lib jars.
        URLClassLoader classLoader = new URLClassLoader( urls, this.getClass().getClassLoader() );
        // Libraries that load classes through the context class loader can then see the
        // application jars.
        Thread.currentThread().setContextClassLoader( classLoader );
        if ( verbose )
        {
            System.out.println( "URL class loader created: " + classLoader );
        }
        return classLoader;
    }

    /**
     * Add all jars found in libDir into the collection jarUrls. Recursively add sub-dir libraries if necessary.
     * @param libDir the directory to analyze
     * @param jarUrls the collection to fill
     * @param verbose indicates whether verbosity is required
     * @param recursive indicates whether recursion should be applied on sub-directories of <code>libDir</code>.
     */
    private void addJars( File libDir, List<URL> jarUrls, boolean verbose, boolean recursive )
    {
        if ( verbose )
        {
            System.out.println( "Add libraries from: " + libDir );
        }
        // A missing directory is skipped without error. Only verbose mode reports it.
        if ( !libDir.exists() )
        {
            if ( verbose )
            {
                System.out.println( "  -> directory not found !" );
            }
            return;
        }
        // listFiles gives no ordering guarantee, so the order of jars on the class path depends on
        // the file system. It gives null for a path that is not a readable directory, which adds no jar.
        File[] libFiles = libDir.listFiles();
        int nbrFile = libFiles == null ? 0 : libFiles.length;
        for ( int i = 0; i < nbrFile; i++ )
        {
            File libFile = libFiles[ i ];
            if ( libFile.isDirectory() )
            {
                if ( recursive )
                {
                    // Sub-directories are ignored unless recursion is enabled.
                    addJars( libFile, jarUrls, verbose, recursive );
                }
            }
            else if ( libFile.getName().endsWith( ".jar" ) )
            {
                try
                {
                    if ( verbose )
                    {
                        System.out.println( "   * " + libFile.getCanonicalPath() );
                    }
                    // Add the Jar to the list
                    jarUrls.add( libFile.toURI().toURL() );
                }
                catch ( Exception e )
                {
                    System.err.println( "Unable to build URL for file: " + libFile );
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This is the main method of the class.<br>
     * It takes the following parameters:
     * <ul>
     * <li>
     * <i>[--v] [--h] [--r] [--b baseDir] [--e configFile] [--d libPath] [--c className]</i> are optional and give
     * various settings for the execution of the class.
     * </li>
     * <li>
     * <i>[application args]</i> are the actual parameters sent to the main method of the loaded class.
     * </li>
     * </ul>
     * 
     * @param args the command line passed arguments
     */
    public static void main( String[] args )
    {
        Properties cmdLineProps = new Properties();
        // A parse error shows the usage and the application is never started.
        boolean commandLineError = parseCommandLine( args, cmdLineProps );

        if ( commandLineError )
        {
            displayUsage();
        }
        else
        {
            try
            {
                // Read configuration parameters and launch the application
                ApplicationLauncher launcher = new ApplicationLauncher( cmdLineProps );
                launcher.launchApplication();
            }
            catch ( Exception e )
            {
                // The name comes from the consolidated properties, because the constructor loaded
                // the config data into this same object. Exceptions thrown by the application's
                // main land here too, wrapped by reflection.
                System.err.println( "Failed to start application '" + cmdLineProps.get( MAIN_CLASS_KEY ) + "'" );
                e.printStackTrace();
                displayUsage();
            }
        }
    }

    /**
     * This method parses the command line parameters.
     * @param args the parameters specified from the command line
     * @param cmdLineProps the properties to fill from parsing
     * @return a boolean indicating whether there were errors in the command line parameters
     */
    private static boolean parseCommandLine( String[] args, Properties cmdLineProps )
    {
        boolean commandLineError = false;
        List<String> extraArgs = new ArrayList<String>();
        int argLen = ( args == null ) ? 0 : args.length;
        // The loop stops at the first error. Options may appear anywhere among the application
        // arguments, and a repeated option keeps its last value.
        for ( int i = 0; i < argLen && !commandLineError; i++ )
        {
            if ( args[ i ].equals( "--d" ) )
            {
                // A value option given as the last token has no value to take.
                if ( i == argLen - 1 )
                {
                    System.err.println( "--d must be followed by lib directory" );
                    commandLineError = true;
                }
                else
                {
                    // Skips the consumed value so it is not also treated as an application
                    // argument.
                    i++;
                    cmdLineProps.put( LIB_PATH_KEY, args[ i ] );
                }
            }
            else if ( args[ i ].equals( "--b" ) )
            {
                if ( i == argLen - 1 )
                {
                    System.err.println( "--b must be followed by base directory" );
                    commandLineError = true;
                }
                else
                {
                    i++;
                    cmdLineProps.put( BASE_DIR_KEY, args[ i ] );
                }
            }
            else if ( args[ i ].equals( "--e" ) )
            {
                if ( i == argLen - 1 )
                {
                    System.err.println( "--e must be followed by config. file path" );
                    commandLineError = true;
                }
                else
                {
                    i++;
                    cmdLineProps.put( LAUNCHER_PROPERTIES_KEY, args[ i ] );
                }
            }
            else if ( args[ i ].equals( "--c" ) )
            {
                if ( i == argLen - 1 )
                {
                    System.err.println( "--c must be followed by main class name" );
                    commandLineError = true;
                }
                else
                {
                    i++;
                    cmdLineProps.put( MAIN_CLASS_KEY, args[ i ] );
                }
            }
            else if ( args[ i ].equals( "--v" ) )
            {
                cmdLineProps.put( VERBOSE_KEY, "true" );
            }
            else if ( args[ i ].equals( "--r" ) )
            {
                cmdLineProps.put( RECURSIVE_LIB_SEARCH_KEY, "true" );
            }
            else if ( args[ i ].equals( "--h" ) || args[ i ].equals( "--?" ) )
            {
                cmdLineProps.put( SHOW_HELP_KEY, "true" );
            }
            else
            {
                // Any unrecognised token, including an unknown "--x", is passed to the application
                // in its original order.
                extraArgs.add( args[ i ] );
            }
        }

        // For example, "--v foo --c a.B bar" gives extra.params = "foo bar". With no extra tokens
        // the key stays unset, so a configured value can supply it.
        if ( extraArgs.size() > 0 )
        {
            StringBuilder sb = new StringBuilder();
            for ( String arg : extraArgs )
            {
                if ( sb.length() > 0 )
                {
                    sb.append( ' ' );
                }
                sb.append( arg );
            }
            cmdLineProps.put( EXTRA_PARAMS_KEY, sb.toString() );
        }
        return commandLineError;
    }

    /**
     * This method displays the usage for the command line.
     */
    private static void displayUsage()
    {
        System.out.println( "Usage:" );
        System.out
            .println( "   java [jvm args] -cp sfac-launcher-x.jar net.sf.alnorix.launcher.ApplicationLauncher [--v] [--h] [--r] [--e configFile] [--d libPath] [--c className] [application args]" );
        System.out.println( " or" );
        System.out
            .println( "   java [jvm args] -jar sfac-launcher-x.jar [--v] [--h] [--r] [--e configFile] [--d libPath] [--c className] [application args]" );
        System.out.println( "where:" );
        System.out.println( "   --v                 Verbose flag" );
        System.out.println( "   --h                 Display usage" );
        System.out
            .println( "   --e configFile      Path to execution configuration file (default = './sfac-launcher.properties')" );
        System.out
            .println( "   --b baseDir         Path of the base directory for resolving all relative paths." );
        System.out
            .println( "                       default = the directory containing the sfac-launcher-xxx.jar." );
        System.out
            .println( "   --d libPath         Path of the directory containing jars" );
        System.out
            .println( "                       This parameter can contain several directory names separated by semicolons." );
        System.out
            .println( "                       default = the directory containing the sfac-launcher-xxx.jar." );
        System.out
            .println( "   --r                 recursive search of jars into libPath sub-directories (default=false)" );
        System.out
            .println( "   --c className       Fully qualified name of the 'main' class of the application" );
        System.out.println( "   [application args]  Parameters passed to the main method of the application" );
        System.out.println( "" );
    }

}
