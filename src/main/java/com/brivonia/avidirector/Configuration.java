package com.brivonia.avidirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;

import se.imsys.system.FileSystem;

/**
 * The Configuration class is responsible for allowing users to
 * lookup configuration file parameters.  The getItem overloads
 * return the entry in the type of the given default value so that
 * the user doesn't have to parse the value after it is read.
 * <p>
 * The configuration entries are stored in a Properties table.  The underlying
 * configuration file is kept current for every update, ensuring that
 * even if the application dies suddenly, the configuration file will
 * be up to date.
 * <p>
 */
public class Configuration
{
  public static final String         REVISION      = "$Revision: 2 $";
  public static final String         MODTIME       = "$Modtime: 4/28/07 6:36p $";

  private static final String BAK_EXT       = ".bak";
  private static final String TMP_EXT       = ".tmp";
  private static final String DEFAULT_EXT   = ".default";

  /**
   * Every line that save() writes ends with CR LF, whatever the platform line separator is.
   */
  public static final byte[]  NEWLINE_BYTE  = {0x0D,0x0A};

  /**
   * Optional. When null, save() writes a plain "# Config File" first line instead of the version
   * string.
   */
  AVIDirectorMain    app           = null;

  public Properties	 configProp;
  public String      filename;
  private String     rootFilename;	     // filename without extensions
  public volatile boolean newConfigurationFile;
  /**
   * Only a successful save() clears this. read() and close() call save() when it is set.
   */
  private volatile boolean needToSave;


  // ////////////////////////////////////////////////////////////////////////////
  // Methods for Class
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Constructor for Configuration.  While not strictly necessary,
   * Keeping the Properties object hidden, requires us to provide
   * a constructor.
   */
  public Configuration(String theFilename)
  {
    filename = theFilename;

    // Use the basename of the filename, unless there is no extension
    // Then we just use the filename, and need to append the extension
    rootFilename = filename;
    // The name is split at the first '.' of its last path part. "director.cfg" gives "director",
    // so the sibling files are "director.bak", "director.tmp" and "director.default", and
    // "a.b.cfg" gives "a". A name with no dot, or one that starts with '.', is kept whole and the
    // extensions are appended to it, so "director" gives "director.bak".
    int nameIndex = filename.lastIndexOf(File.separatorChar) + 1;
    int extIndex = filename.indexOf('.', nameIndex);
    if ( extIndex > nameIndex)
      rootFilename = filename.substring(0,extIndex);

    configProp = new Properties();

    if (Logger.isDebug())
      Logger.debugln("Configuration()","Configuration file=" + filename+ " rootName=" + rootFilename);
  }

  /**
   * Constructor for Configuration.  This method is just like the
   * other Constructor but also stores a reference to the main app.
   * So that the version number can be placed into the output file.
   */
  public Configuration(AVIDirectorMain theApp, String theFilename)
  {
    this(theFilename);
    // Store the reference to main for Version number reference
    // only used on output file
    app = theApp;
  }


  ////////////////////////////////////////////////////////////////////////////////
  // ReadConfiguration File
  ////////////////////////////////////////////////////////////////////////////////


  /**
   * Fill the configuration table from the configuration file.
   * If the configuration file doesn't exist then the backup
   * will be used.  If the backup doesn't exist then the default
   * configuration will be used.  The chosen file is copied over
   * the configuration file before it is loaded.
   *
   * @param createNew  whether a missing configuration file may be
   *                   replaced from the backup or default file
   * @return  true if a configuration file was loaded,
   *          false otherwise
   */
  public final synchronized boolean read(boolean createNew)
  {
    FileInputStream reader = null;

    Logger.isLogging();
    boolean isDebug   = Logger.isDebug();

    File configFile = new File(filename);

    // Confirm that the file exists, and can be read/written
    if ( ! configFile.exists() ||
         ! configFile.isFile() ||
         ! configFile.canRead() ||
         ! configFile.canWrite())
    {
      // A file that exists but is not writable is treated the same as a missing one. With
      // createNew it is replaced from the backup or default file.
      Logger.displayAndLog("Configuration.read","Configuration file "+configFile.getName()+" doesn't exist or cannot be read");

      if ( ! createNew)
        return false;

      // If we don't have a configure file to read, then we'll create
      // one based upon the backup file
      // If that doesn't exist either, then we use the default
      // configuration file.

      try
      {
        // The backup holds the configuration as it was before the last save(), so it is tried
        // before the .default file. It only needs to be readable, not writable.
        File bakfile = new File(rootFilename+BAK_EXT);
        if (isDebug)
          Logger.debugln("Configuration.read","Reading backup configuration file "+bakfile.getName());

        // ----------------------------------------------------------------------
        // First check for the backup file
        // ----------------------------------------------------------------------
        if ( bakfile.exists() && bakfile.isFile() && bakfile.canRead())
        {
          Logger.displayAndLog("Configuration.read","Using backup file "+rootFilename+BAK_EXT+" to replace "+filename+" configuration file.");

          // Remove the current Config file
          if ( configFile.exists())
            configFile.delete();
          configFile = null;

          // Copy the backup file across
          configFile = new File(filename);
          // The old file was deleted above, so the copy starts with no existing file at the
          // configuration path.
          AvidUtil.copyFile(bakfile,configFile);
        }
        // ----------------------------------------------------------------------
        // Then check for the default config
        // ----------------------------------------------------------------------
        else
        {
          File dfltfile = new File(rootFilename+DEFAULT_EXT);
          if (isDebug)
            Logger.debugln("Configuration.read","Reading default configuration file "+dfltfile.getName());

          // If we have a default configuration file as well, then use it
          // Otherwise,  we have a problem - log error and exit from here
          if ( dfltfile.exists() && dfltfile.isFile() && dfltfile.canRead())
          {
            Logger.displayAndLog("Configuration.read","Using default file "+rootFilename+DEFAULT_EXT+" to replace "+filename+" configuration file.");

            // Remove the current Config file
            if ( configFile.exists())
              configFile.delete();
            configFile = null;

            // Copy the default file across
            configFile = new File(filename);
            AvidUtil.copyFile(dfltfile,configFile);
          }
          else
          {
            Logger.displayAndLog("Configuration.read","No backup or default configuration file to use - ABORTING");
            return false;
          }
        }
      } // try create new
      catch (Exception ex)
      {
        // Any failure while deleting or copying makes read() return false without loading
        // anything.
        Logger.displayAndLog("Configuration.read","Exception creating new "+filename+" configuration file.", ex);
        return false;
      }
    } // !configFile.exists()
    else
    {
      if (isDebug)
        Logger.debugln("Configuration.read","Configuration file exists.. loading configurations..");
    }

    // Now that we have a good config file, lets read it into the table
    boolean iReturn = false;
    try
    {
      // Properties.load adds to the entries already in the table and never removes any. A second
      // read() therefore keeps keys that the file no longer contains.
      reader    = new FileInputStream(configFile);
      // read/refresh the file data here
      configProp.load(reader);

      if (Logger.isDebugLevel2())
      {
        Logger.debugln("Configuration.read","Listing "+configProp.size()+" Properties in "+filename);
        Logger.debugln(AvidUtil.propertiesToString(configProp));
      }

      // Close the file reader.
      reader.close();
      reader = null;
      // This is set before the save below, so read() reports true even if that save does not
      // succeed.
      iReturn = true;

      // Update the file if necessary
      if ( needToSave)
        save();
    }
    catch (Exception ex)
    {
      Logger.log("Configuration.read","Exception reading " + filename, ex);
    }
    finally
    {
      // The reader is only non-null here when load or the debug listing threw before the explicit
      // close above.
      if ( null != reader)
        try {reader.close(); reader=null;} catch (IOException ie) {}
      reader = null;
    }

    return (iReturn);
  } //read



  // ////////////////////////////////////////////////////////////////////////////
  // Configuration Entry Methods
  // ////////////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Read a boolean from the configuration file.
   *
   * The default value is also returned if the entry is not found
   * in the configuration file.
   *
   * @return boolean  The value that is found in the configuration file, or the
   *                  default value given as param2 if the entry was not found
   *                  in the configuration file
   */
  public final boolean getItem(final String name, final boolean theDefault)
  {
    // A missing or empty entry yields theDefault. The two fallback branches below differ only in
    // the debug message they log.
    boolean value = theDefault;

    String svalue = configProp.getProperty(name);
    if ( null != svalue && svalue.length()!=0)
    {
      value = AvidUtil.parseBoolean(svalue);
      if (Logger.isDebug())
        Logger.debugln("Configuration.getItem%b","Read "+name + " = " + value);
    }
    else if ( theDefault )
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%b",name + " = " + theDefault + " (default)");
      value = theDefault;
    }
    else
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%b","No entry for " + name);
    }

    return (value);
  } //getItem

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Read an integer value from the configuration file.
   *
   * The default value is also returned if the entry is not found
   * in the configuration file.
   * <p>
   * If the user inadvertently enters a non-numeric value (i.e. A or *), the
   * default value is returned.  This is likely to cause program problems,
   * but at least it will keep the program from crashing because of the bum entry.
   *
   *
   * @return int      The value that is found in the configuration file, or the
   *                  default value given as param2 if the entry was not found
   *                  in the configuration file
   */
  public final int getItem(final String name, final int theDefault)
  {
    // A missing or empty entry yields theDefault whether or not it is zero. The zero test below
    // only chooses the debug message.
    int value = theDefault;

    String svalue = configProp.getProperty(name);
    if ( null != svalue && svalue.length()!=0)
    {
      value = AvidUtil.parseInt(svalue);
      // The parser reports a non-numeric entry as Integer.MAX_VALUE
      if ( value == Integer.MAX_VALUE )
      {
        // A real entry of 2147483647 cannot be told apart from a parse failure, so it also yields
        // theDefault.
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%i","ERROR Non-numeric entry for " + name + "=" + svalue + ". Using default value " + theDefault);
        value = theDefault;
      }
      else
      {
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%i","Read "+name + " = " + value);
      }
    }
    else if ( theDefault!=0 )
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%i",name + " = " + theDefault + " (default)");
      value = theDefault;
    }
    else
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%i","No entry for " + name);
    }

    return (value);
  } //getItem

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Read a long value from the configuration file.
   *
   * The default value is also returned if the entry is not found
   * in the configuration file.
   * <p>
   * If the user inadvertently enters a non-numeric value (i.e. A or *), the
   * default value is returned.  This is likely to cause program problems,
   * but at least it will keep the program from crashing because of the bum entry.
   *
   *
   * @return long     The value that is found in the configuration file, or the
   *                  default value given as param2 if the entry was not found
   *                  in the configuration file
   */
  public final long getItem(final String name, final long theDefault)
  {
    long value = theDefault;

    String svalue = configProp.getProperty(name);
    if ( null != svalue && svalue.length()!=0)
    {
      // The entry is parsed as a long. The sentinel below is Integer.MAX_VALUE as a long.
      value = AvidUtil.parseLong(svalue);
      // The parser reports a non-numeric entry as Integer.MAX_VALUE
      if ( value == 2147483647L )
      {
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%l","ERROR Non-numeric entry for " + name + "=" + svalue + ". Using default value " + theDefault);
        value = theDefault;
      }
      else
      {
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%l","Read "+name + " = " + value);
      }
    }
    else if ( theDefault!=0 )
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%l",name + " = " + theDefault + " (default)");
      value = theDefault;
    }
    else
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%l","No entry for " + name);
    }

    return (value);
  } //getItem

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Read a float value from the configuration file.
   *
   * The default value is also returned if the entry is not found
   * in the configuration file.
   * <p>
   * If the user inadvertently enters a non-numeric value (i.e. A or *), the
   * default value is returned.  This is likely to cause program problems,
   * but at least it will keep the program from crashing because of the bum entry.
   *
   *
   * @return float    The value that is found in the configuration file, or the
   *                  default value given as param2 if the entry was not found
   *                  in the configuration file
   */
  public final float getItem(final String name, final float theDefault)
  {
    float value = theDefault;

    String svalue = configProp.getProperty(name);
    if ( null != svalue && svalue.length()!=0)
    {
      value = AvidUtil.parseFloat(svalue);
      // The parser reports a non-numeric entry with this error value
      if ( value == 2.1474836E09F )
      {
        // As a float, 2.1474836E09F rounds to 2147483648 (2^31). Any entry that parses to that
        // float value therefore also yields theDefault.
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%f","ERROR Non-numeric entry for " + name + "=" + svalue + ". Using default value " + theDefault);
        value = theDefault;
      }
      else
      {
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%f","Read "+name + " = " + value);
      }
    }
    else if ( theDefault!=0 )
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%f",name + " = " + theDefault + " (default)");
      value = theDefault;
    }
    else
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%f","No entry for " + name);
    }

    return (value);
  } //getItem


  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Read a double value from the configuration file.
   *
   * The default value is also returned if the entry is not found
   * in the configuration file.
   * <p>
   * If the user inadvertently enters a non-numeric value (i.e. A or *), the
   * default value is returned.  This is likely to cause program problems,
   * but at least it will keep the program from crashing because of the bum entry.
   *
   *
   * @return double   The value that is found in the configuration file, or the
   *                  default value given as param2 if the entry was not found
   *                  in the configuration file
   */
  public final double getItem(final String name, final double theDefault)
  {
    double value = theDefault;

    String svalue = configProp.getProperty(name);
    if ( null != svalue && svalue.length()!=0)
    {
      value = AvidUtil.parseDouble(svalue);
      // The parser reports a non-numeric entry with this error value
      if ( value == 2.147483647E09 )
      {
        // 2.147483647E09 is exactly 2147483647.0, so an entry of that value also yields
        // theDefault.
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%d","ERROR Non-numeric entry for " + name + "=" + svalue + ". Using default value " + theDefault);
        value = theDefault;
      }
      else
      {
        if (Logger.isDebug())
          Logger.debugln("Configuration.getItem%d","Read "+name + " = " + value);
      }
    }
    else if ( theDefault!=0 )
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%d",name + " = " + theDefault + " (default)");
      value = theDefault;
    }
    else
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%d","No entry for " + name);
    }

    return (value);
  } //getItem


  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Read string entry from file.
   * Returned value may be empty if the entry is length 0.
   */
  public final String getItem(final String name, final String theDefault)
  {
    // An empty entry is replaced by theDefault when theDefault is non-null. With a null default, a
    // missing entry gives null and an empty one gives "".
    String value = configProp.getProperty(name);
    if ( null!=value && value.length()!=0)
    {
      if (Logger.isDebug())
        Logger.debugln("Configuration.getItem%s","Read "+name + " = " + value);
    }
    else if (null != theDefault)
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%s",name + " = " + theDefault + " (default)");
      value = theDefault;
    }
    else
    {
      if (Logger.isDebugLevel2())
        Logger.debugln("Configuration.getItem%s","No entry for " + name);
    }

    return (value);
  } //getItem

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Read string entry from file.
   * Returned value may be empty if the entry is length 0.
   */
  public final String getItem(final String name)
  {
    // A missing entry gives null and an empty entry gives "".
    String def = null;
    return getItem(name,def);
  } //getItem


  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Write a boolean value to the configuration file.
   */
  public final void setItem(final String name, final boolean entry)
  {
    // Each setItem rewrites the whole file and rotates the backup. N calls in a row cost N full
    // writes, and the .bak then holds only the state before the last call.
    configProp.setProperty(name,""+entry);
    if (Logger.isDebug())
        Logger.debugln("Configuration.setItem%b","Wrote "+name + " = " + entry);

    save();
  } //setItem

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Write integer entry to file.
   */
  public final void setItem(final String name, final int entry)
  {
    configProp.setProperty(name,""+entry);
    if (Logger.isDebug())
        Logger.debugln("Configuration.setItem%i","Wrote "+name+ " = " + entry);

    save();
  } //setItem

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Write long entry to file.
   */
  public final void setItem(final String name, final long entry)
  {
    configProp.setProperty(name,""+entry);
    if (Logger.isDebug())
        Logger.debugln("Configuration.setItem%l","Wrote "+name+ " = " + entry);

    save();
  } //setItem

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Write float entry to file.
   */
  public final void setItem(final String name, final float entry)
  {
    // The value is stored in Float.toString form, so 0.1f is written as "0.1" and 1e10f as
    // "1.0E10".
    configProp.setProperty(name,""+entry);
    if (Logger.isDebug())
        Logger.debugln("Configuration.setItem%f","Wrote "+name+ " = " + entry);

    save();
  } //setItem


  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Write double entry to file.
   */
  public final void setItem(final String name, final double entry)
  {
    configProp.setProperty(name,""+entry);
    if (Logger.isDebug())
        Logger.debugln("Configuration.setItem%d","Wrote "+name+ " = " + entry);

    save();
  } //setItem


  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Write string entry to file.
   */
  public final void setItem(final String name, final String entry)
  {
    // Properties is a Hashtable, so a null entry throws NullPointerException before anything is
    // saved.
    configProp.setProperty(name,entry);
    if (Logger.isDebug())
        Logger.debugln("Configuration.setItem%s","Wrote "+name+ " = " + entry);

    save();
  } //setItem



  // ////////////////////////////////////////////////////////////////////////////
  // Methods to write/update the configuration file
  // ////////////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Create/Overwrite the entire configuration file.
   * <p>
   * The original configuration file will be given a
   * .bak extension for safety.
   */
  public final synchronized boolean save()
  {
    boolean isReturn = false;

    // Properties methods lock the table itself. Holding configProp here stops setItem callers and
    // users of getProperties() from changing entries while they are written out. Locks are taken
    // in the order this, then configProp.
    synchronized (configProp)
    {
      File configFile = null;
      File outFile    = null;
      File bakFile    = null;

      FileOutputStream os = null;

      try
      {
        /**
         * First Create a tmp File.
         *
         * Write out the configuration file into the tmp and then rename.
         * The idea is the tmp file will only be renamed if the write of
         * the file is successful.
         */
        outFile = new File(rootFilename+TMP_EXT);
        // This discards a temp file left by an interrupted save. save() replaces the configuration
        // file only by renaming this one.
        outFile.delete();

        os = new FileOutputStream(outFile);
        // Write out a comment line
        if ( null != app)
          os.write(("# "+app.getVersionString()+" Config File").getBytes());
        else
          os.write("# Config File".getBytes());
        // The three header lines start with '#', so Properties.load treats them as comments and
        // does not read them back as entries.
        os.write(NEWLINE_BYTE);

        os.write(("# "+filename+" "+AvidUtil.getCalendarDateTimeString(Calendar.getInstance())).getBytes());
        os.write(NEWLINE_BYTE);

        // Blank spacer line
        os.write("#".getBytes());
        os.write(NEWLINE_BYTE);


        // Write each configProp item out individually
        String[] strings = AvidUtil.propertiesToStringArray(configProp);
        int      count   = strings.length;
        if ( count > 0)
          for (int i=0; i < count; i++)
          {
            // Each string is written exactly as AvidUtil.propertiesToStringArray returns it,
            // encoded with the platform default charset.
            os.write(strings[i].getBytes());
            os.write(NEWLINE_BYTE);
          }

        // Ok - tmp file looks good, closed and cleaned up
        os.close();
        os = null;

        // Keep the old file as backup and move the tmp file into place
        bakFile = new File(rootFilename+BAK_EXT);
        configFile = new File(filename);

        // The order matters: the old file becomes .bak before the temp file takes its name.
        // Between the two renames no configuration file exists. A read() at that point falls back
        // to .bak, which holds the last complete file.
        bakFile.delete();
        configFile.renameTo(bakFile);
        if (!outFile.renameTo(configFile))
          throw new IOException("Cannot rename " + outFile + " to " + filename);

        if (Logger.isDebug())
          Logger.debugln("Configuration.save",filename +" updated");

        // If we get down here then we're done.
        isReturn = true;
        // Mark that we've handled the need to save no more (for now)
        needToSave = false;
      }
      catch (FileNotFoundException ex)
      {
        // Only IO failures are caught. Other exceptions propagate after the finally block has run.
        Logger.log("Configuration.save", "File Access error writing configProp file\n"+ex.toString());
      }
      catch (IOException ex)
      {
        Logger.log("Configuration.save", "IO Exception writing configProp file\n"+ex.toString());
      }
      finally
      {
        if (null != os)
          try
          {
            os.close();
          }
          catch (IOException ioe) {}
        os = null;

        outFile = null;
        configFile = null;
        bakFile = null;

        // Flush the file system cache
        try
        {
          // This runs even when the write failed, so any delete or rename already done is flushed
          // as well.
          FileSystem.syncCache();
        }
        catch (IOException ioe)
        {
          Logger.log("Configuration.saveIOException:"+ioe.getMessage());
        }

      } //finally

    } // synchronized(configProp)

    return isReturn;
  } //save


  ////////////////////////////////////////////////////////////////////////////////

  /**
   * Close the configuration file.
   * Saves the configuration if there are pending changes.
   */
  public final void close()
  {
    // Changes made directly through getProperties() do not set needToSave, so close() does not
    // write them.
    if ( needToSave)
        save();
  }


  // ////////////////////////////////////////////////////////////////////////////
  // Methods for Data Access
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the Properties that are holding the values read from
   * the configuration file
   * @return Properties - the Properties that are derived from the configuration file
   */
  public Properties getProperties()
  {
  	// This is the live table, not a copy. Entries changed through it reach the file only on the
  	// next save().
  	return configProp;
  }
} //Configuration
