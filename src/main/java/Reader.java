/*
 * A dialog-driven AWT editor for map files, working on a single MapUnderstanding held in mu. The
 * user info and the last loaded path are kept between runs by serializing the Reader to a status
 * file. main calls reload, which restores or creates the Reader and then runs editor and showMenu.
 * Loading reads a raw CHK file directly, or first has the external mpq2k tool extract one from an
 * archive into IN_FILE. Saving writes mu back to IN_FILE, copies the original archive to a new
 * name and has the tool add the CHK to that copy. Each menu button runs one edit on mu, and
 * setButtonStatus enables or disables buttons from the map's loaded and protected state.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Reader implements Serializable
{
  /**
   * Verbosity level for diagnostics printed to stderr. Above 0, readCHK dumps the map and its
   * strings; above 2, writeCHK prints the stored size; above 5, reload reports that the status
   * file was found.
   */
  public static int debug=0;
  private static final String PROG_NAME="GUEdit 2.2 alpha 2";
  /**
   * Working CHK file name, relative to the current directory. readMPQ deletes it and then extracts
   * into it, the Save button writes the current map into it, and promptForSaveFile adds it into
   * the output archive.
   */
  private static final String IN_FILE="scenario.chk";
  private static final String TMP_FILE="scenario.out";
  private static final String STAT_FILE="status.dat";
  /**
   * Start folder for the save dialog, applied only when this directory exists.
   */
  private static final String SC_MAPS="c:\\program files\\starcraft\\maps";

  /**
   * Not transient, so the name and e-mail typed in getUserInfo are written by saveStatus and come
   * back through reload to prefill the dialog on the next run.
   */
  String username=null;
  String useremail=null;

  /**
   * Transient because AWT windows are not restored from the status file; initFrame rebuilds the
   * frame after both construction and deserialization.
   */
  transient Frame main;
  /**
   * Return codes of identify, which loadMapFile switches on.
   */
  private static final int MPQ_FILE_TYPE=2;
  private static final int CHK_FILE_TYPE=1;
  private static final int UNKNOWN_FILE_TYPE=0;



  /**
   * All startup work goes through reload, which builds or restores the Reader and then shows the
   * menu.
   */
  public static void main(String[]args)
  {
    //try to load up old state
    reload();
  }

  /**
   * Creates a fresh, empty top-level frame. It is the owner of every dialog, and showMenu later
   * fills and packs it.
   */
  public void initFrame()
  {
    main=new Frame(PROG_NAME);
    main.setSize(200,200);

  }

  /**
   * Used for a first start, and as the fallback whenever the saved state cannot be read back.
   */
  public Reader()
  {
    initFrame();
  }


  /**
   * Prints the banner and then builds the editing session and its menu window.
   */
  private void run() throws IOException
  {
    System.err.println(PROG_NAME+" Copyright 2000 by Brightfold");
    editor();
  }

  /**
   * There are three routes to a usable Reader: read back from the status file, rebuilt when that
   * read fails in any way, or new when the file is absent. Whichever is used, run is called once,
   * and an exception from it prints a trace and exits with -1.
   */
  public static void reload()
  {
    Reader reader;
    try
    {
      File fstat_file=new File(STAT_FILE);
      if(fstat_file.exists())
      {
        if(debug>5)
        {
          System.err.println(fstat_file.getName()+" exists");
        }
        try
        {
          FileInputStream fin=new FileInputStream(fstat_file);
          try
          {
            ObjectInputStream inp=new ObjectInputStream(fin);
            // The file must hold a serialized Reader; any other object type makes this cast throw,
            // which falls into the catch below and gives a fresh Reader.
            reader=(Reader)(inp.readObject());
          } finally
          {
            fin.close();
          }
          // Deserialization does not run the constructor, so the transient frame is still null
          // here and has to be built before any dialog uses it.
          reader.initFrame();
        }
        catch(Exception ie)
        {
          // A corrupt, empty or incompatible status file is not reported; the program just starts
          // without the saved user info.
          reader=new Reader();
        }
      }else
      {
        reader=new Reader();
      }

    } catch(Exception e)
    {
      e.printStackTrace();
      reader=new Reader();
    }

    try
    {
      // run only builds the window and returns; from then on the session runs in AWT event
      // handlers.
      reader.run();
    }
    catch(Exception E)
    {
      E.printStackTrace();
      System.exit(-1);
    }
  }

  /**
   * Writes this whole Reader to the status file, replacing any earlier one. Only the non-transient
   * fields (username, useremail, infile) carry real state. The error_code argument is not used.
   */
  private void saveStatus(int error_code) throws IOException
  {
    ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(STAT_FILE));

    out.writeObject(this);
    out.close();
  }



  /**
   * Keeps the user info for the next start, then ends the program.
   */
  private void quit()
  {
    try
    {
      saveStatus(0);
    } catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
    // The program exits even when saving failed; the failure shows up only as a printed stack
    // trace.
    System.exit(0);
  }

  /**
   * Shorthand for the dialog below, titled "Error". The code number appears in front of the
   * message, e.g. code 402 prints as "402: MPQ2K not installed correctly.".
   */
  private void error(int code,String message)
  {
    error("Error",code,message);
  }
  /**
   * Also used for success notices by passing another title. The dialog is modal, so show does not
   * return until OK or the window close hides it. Callers can therefore rely on the user having
   * seen the message before they go on.
   */
  private void error(String title,int code,String message)
  {
    final Dialog dialog=new Dialog(main,title,true);
    Container check= new Panel();

    check.add(new Label(code+": "+message));

    Button but = new Button("OK");
    but.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          dialog.setVisible(false);
        }
      }
      );
    check.add(but);
    dialog.add(check);
    dialog.addWindowListener(
      new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            dialog.setVisible(false);
          }
        }
      );
    dialog.pack();
    dialog.show();
  }

  /**
   * Read-only multi-line version of the message dialog, used where the text is too long for one
   * label, such as protection notices and the terrain warning.
   */
  private void showText(String title,String text)
  {
    final Dialog dialog=new Dialog(main,title,true);
    Container check= new Panel();
    check.setLayout(new BorderLayout());
    TextComponent ta=new TextArea(text);
    ta.setEditable(false);
    check.add(ta,BorderLayout.CENTER);
    Button but = new Button("OK");
    but.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          dialog.setVisible(false);
        }
      }
      );
    check.add(but,BorderLayout.SOUTH);
    dialog.add(check);
    dialog.addWindowListener(
      new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            dialog.setVisible(false);
          }
        }
      );
    dialog.pack();
    dialog.show();
  }

  /**
   * Modal prompt that writes the fields username, useremail and option, which the Protect handler
   * reads after show returns. Fields start with the values saved from an earlier run, if there are
   * any.
   */
  private void getUserInfo()
  {
    final Dialog dialog=new Dialog(main,"User Info",true);
    Container get_user_info= new Panel();
    get_user_info.setLayout(new GridLayout(3,1));
    Container line1=new Panel();
    line1.add(new Label("Name"));

    final TextField unf=new TextField(30);
    if(username!=null)unf.setText(username);
    line1.add(unf);

    get_user_info.add(line1);

    Container line2=new Panel();
    line2.add(new Label("E-mail"));

    final TextField eaf=new TextField(40);
    if(useremail!=null)eaf.setText(useremail);
    line2.add(eaf);
    get_user_info.add(line2);

    Button but = new Button("Full Protect(beta)");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        username=unf.getText();
        useremail=eaf.getText();
        // Only the button stores the typed text and sets option to 1; that value is what lets the
        // Protect handler go ahead.
        option=1;
        dialog.setVisible(false);
      }
    });
    get_user_info.add(but);

    dialog.add(get_user_info);
    dialog.addWindowListener(
    new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Closing the window leaves the stored name and e-mail untouched and sets option to 0, so
        // Protect does nothing.
        option=0;
        dialog.setVisible(false);
      }
    }
    );
    dialog.pack();
    dialog.show();
  }

  /**
   * The color array comes from mu; a null return means the map has no player color data, which
   * leads to error 506. Otherwise each of the first eight entries is shown in a text field, edited
   * in place and handed back through setPlayerColors.
   */
  private void showPlayerColors(final MapUnderstanding mu)
  {
    final int[] pc=mu.getPlayerColors();
    if(pc!=null)
    {

      final Dialog dialog=new Dialog(main,"Player Colors",true);
      Container check= new Panel();
      check.setLayout(new BorderLayout());
      // Exactly eight players are shown, so the array from getPlayerColors is indexed 0 to 7 and
      // must have at least eight entries.
      final TextField pctf[]=new TextField[8];
      Container c1=new Panel();
      c1.setLayout(new GridLayout(-1,1));
      for(int i=1;i<=8;i++)
      {
        Container c2=new Panel();
        c2.add(new Label("Player "+i));
        pctf[i-1]=new TextField(8);
        pctf[i-1].setText(Integer.toString(pc[i-1]));
        c2.add(pctf[i-1]);
        c1.add(c2);
      }
      check.add(c1,BorderLayout.CENTER);

      TextComponent ta=new TextArea("Key: \n00 = red \n01 = blue \n02 = teal \n03 = purple \n04 = orange \n05 = brown \n06 = white \n07 = yellow \n08 = green \n09 = pale yellow \n10 = tan \n11 = aqua(neutral color) \nAfter this point, may be different on different terrains \n12 = pale green \n13 = blueish gray \n14 = pale yellow(same as 09) \n15 = cyan \n17 = black \n");
      ta.setEditable(false);
      check.add(ta,BorderLayout.EAST);

      Container c3=new Panel();
      Button but = new Button("OK");
      but.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          for(int i=0;i<8;i++)
          {
            try
            {
              pc[i]=Integer.parseInt(pctf[i].getText());
            }catch(Exception enf)
            {
              // An entry that does not parse is replaced by the player's own index: a blank field
              // for Player 3 (index 2) becomes 2.
              pc[i]=i;
            }
          }
          // The whole array is written back in one call; when mu refuses it, the dialog still
          // closes after the error.
          if(!mu.setPlayerColors(pc))
          {
            error(504,"Unable set player colors. Player colors are only in SCXs.");
          }
          dialog.setVisible(false);
        }
      }
      );
      c3.add(but);
      check.add(c3,BorderLayout.SOUTH);
      dialog.add(check);
      dialog.addWindowListener(
        new WindowAdapter()
          {
            public void windowClosing(WindowEvent e)
            {
              dialog.setVisible(false);
            }
          }
        );
      dialog.pack();
      dialog.show();
    }else
    {
      error(506,"Player colors are only available in BroodWar maps.");
    }
  }

  /** identify file
   * <code>identify</code> looks at the first four bytes of
   * the file and determines if it is a CHK or MPQ file.
   * @param filename a <code>String</code> value
   * @return an <code>int</code> value containing one of the
   * following: <code>MPQ_FILE_TYPE</code> or <code>CHK_FILE_TYPE</code>
   * or <code>UNKNOWN_FILE_TYPE</code>.
   * @exception IOException if an error occurs
   */
  private int identify(String filename) throws IOException
  {
    // CHK files start with the ascii chars "TYPE",
    // MPQ files with "MPQ".
    RandomAccessFile inp=new RandomAccessFile(filename,"r");
    byte[] inbuf=new byte[4];
    // A single read is done; bytes beyond the fourth are never looked at.
    inp.read(inbuf);
    inp.close();
    String first4=new String(inbuf);
    // The MPQ test comes first and needs only three matching characters, so a file starting "MPQx"
    // is an archive, while "TYPE" must match all four.
    if(first4.startsWith("MPQ"))return MPQ_FILE_TYPE;
    if(first4.startsWith("TYPE"))return CHK_FILE_TYPE;
    return UNKNOWN_FILE_TYPE;
  }

  /** Load a map file
   * <code>loadMapFile</code> determines the type of file and
   * calls the appropriate routine to load it in.
   * @param mu the <code>MapUnderstanding</code> object to load
   * the data into.
   * @param filename a <code>String</code> giving the file to load
   * @exception IOException if an error occurs
   */
  public void loadMapFile(MapUnderstanding mu, String filename) throws IOException
  {
    // The decision rests on content, not on the file extension; a CHK renamed to .scm still goes
    // through readCHK.
    switch(identify(filename))
    {
      case MPQ_FILE_TYPE:
      {
        readMPQ(mu,filename);
        break;
      }
      case CHK_FILE_TYPE:
      {
        readCHK(mu,filename);
        break;
      }
      default:
      {
        // Unknown files fail before anything in mu is touched.
        throw new IOException("Not a map file");
      }
    }

  }

  /** Read a MPQ file
   * <code>readMPQ</code> loads in a MPQ file, calling mpq2k to
   * extract the CHK file, and loading that in.
   * @param mu the <code>MapUnderstanding</code> object to load
   * the data into.
   * @param filename a <code>String</code> giving the file to load
   * @exception IOException if an error occurs
   */
  private void readMPQ(MapUnderstanding mu, String filename) throws IOException
  {
    // extract mpq
    File ftmp=new File(IN_FILE);
    // Deleting any earlier extraction first means a failed run of the tool leaves no stale CHK
    // behind for the readCHK call at the end.
    if(ftmp.exists())ftmp.delete();
    // Extract CHK File.
    try
    {
      System.out.println("Starting...");
      // The array form of exec passes each argument as is: the command "e", the archive path, and
      // the entry name inside the archive.
      Process process=Runtime.getRuntime().exec(new String[]{"mpq2k\\mpq2k","e",filename,"staredit\\"+IN_FILE});
      final InputStream inp=process.getInputStream();
      // Copies the tool's standard output to the console. Keeping that pipe drained lets the child
      // run to completion, so waitFor can return.
      new Thread("outreader") {
        public void run()
        {
          try
          {
            byte[] c=new byte[80];
            int n=0;
            while(n!=-1)
            {
              // Each read asks for what is available, at least 1 so the read blocks instead of
              // spinning, and at most the 80-byte buffer. For example, 200 ready bytes are read as
              // 80, 80 and 40. The loop ends when read returns -1.
              int avail=inp.available();
              if(avail<=0)avail=1;
              if(avail>c.length)avail=c.length;
              n=inp.read(c,0,avail);
              for(int i=0;i<n;i++)
              {
                System.out.print((char)c[i]);
              }
              System.out.flush();
            }
           } catch(Exception e){}
           System.out.println();
        }}.start();
      // The exit status is ignored; whether the extraction worked is learned only from readCHK
      // below.
      process.waitFor();
      inp.close();
    } catch(Exception e)
    {
      // Any failure to start or wait on the tool leads to a check of the install layout. The
      // method still goes on to readCHK afterwards.
      e.printStackTrace();
      // Do a diagnostic
      if(attemptInstallationRepair())
      {
        // Repair successful
        error("Install Error Corrected",404,"Installation repaired. Try again.");
      }else
      {
        // This is reached when the repair found nothing it could fix, including the case where all
        // tool files are already in place.
        error(405,"Unable to start mpq2k. "+e.getClass()+":"+e.getMessage());
      }
    }
    // Read In Extracted CHK; when nothing was extracted this throws, so the map is not taken as
    // loaded.
    readCHK(mu,IN_FILE);
  }

  /** Prompt for the CHK/MPQ file and load
   * <code>promptForFile</code>displays a fileload <code>Dialog</code>
   * and reads the given file into the specified <code>MapUnderstanding</code>
   * @param mu the <code>MapUnderstanding</code> object
   * @return the filename loaded in
   * @exception IOException if an error occurs
   */
  public String promptForFile(MapUnderstanding mu) throws IOException
  {
    // The path is built by joining directory and file name. When the dialog is cancelled, getFile
    // is null and the method returns null without touching mu.
    FileDialog d=new FileDialog(main,"Load Map",FileDialog.LOAD);
    d.show();
    String infile=d.getDirectory()+d.getFile();

    if(d.getFile()!=null)
    {
      // Paths with a double quote are turned down before loading, and promptForSaveFile applies
      // the same rule to output names.
      if(infile.indexOf('"')!=-1)
      {
        error(401,"Filename cannot contain quotes(\"). Rename the map first.");
        return null;
      }
      // Any load failure propagates as an IOException, so null is returned only for a cancel or a
      // rejected name.
      loadMapFile(mu,infile);
      return infile;
    }
    return null;
  }

  /**Prompt for file and load triggers
   * <code>loadTriggers</code> loads in the compiled triggers
   * from the prompted file into the given map
   * @param mu a <code>MapUnderstanding</code> value to load triggers into
   * @exception IOException if an error occurs
   */
  public void loadTriggers(MapUnderstanding mu) throws IOException
  {
    // Parses a trigger text file into mu. Problems go to errors.txt in the current directory,
    // which is replaced on every run.
    FileDialog d=new FileDialog(main,"Load Trigger Text",FileDialog.LOAD);
    d.show();
    String infile=d.getDirectory()+d.getFile();
    if(d.getFile()!=null)
    {
      BufferedReader ftrig=new BufferedReader(new FileReader(infile));
      PrintWriter ferrors=new PrintWriter(new FileWriter("errors.txt"));
      try
      {
        // Both streams are closed even when parsing throws; the exception then reaches the button
        // handler, which reports it as error 503.
        mu.parseTriggers(ftrig,ferrors);
      } finally
      {
        ftrig.close();
        ferrors.close();
      }
    }

  }


  /**Prompt for file and save triggers
   * <code>saveTriggers</code> saves out all the triggers in the map
   * to a given filename, prompted.
   * @param mu a <code>MapUnderstanding</code> value to save
   * @exception IOException if an error occurs
   */
  public void saveTriggers(MapUnderstanding mu) throws IOException
  {
    // Writes every trigger of mu as text to the chosen file and confirms with the 599 notice.
    // Nothing is written on cancel.
    FileDialog d=new FileDialog(main,"Save Trigger Text",FileDialog.SAVE);
    d.show();
    String infile=d.getDirectory()+d.getFile();
    if(d.getFile()!=null)
    {
      PrintStream ftrig=new PrintStream(new FileOutputStream(infile));
      mu.showTriggers(ftrig);
      ftrig.close();
      error("Done",599,"Triggers written to '"+infile+"' successfully.");
    }
  }


  /** Fix installation
   * <code>attemptInstallationRepair</code> is called
   * if there is a MPQ file exception.
   * Determine if the install is ok, and attempt to repair.
   * @return true if repair successful, false otherwise.
   */
  private boolean attemptInstallationRepair()
  {
    // There are three outcomes. If the tool sits in the working directory but not in the mpq2k
    // subdirectory, the four files are copied into that subdirectory and true is returned. If all
    // four are already in the subdirectory, false is returned silently. Any other layout shows
    // error 402 and returns false.
    if(!(new File("mpq2k\\mpq2k.exe").exists())&&(new File("mpq2k.exe").exists()))
    {
      // mpq2k files are present, but not in the mpq2k directory
      try
      {
        // Create directory
        File fdir=new File("mpq2k");
        // mkdir's result is not checked directly; isDirectory catches both a failed create and a
        // plain file with that name.
        if(!fdir.exists())fdir.mkdir();
        if(!fdir.isDirectory())
        {
          error(404,"Directory create failed.");
          return false;
        }
        copy("mpq2k.exe","mpq2k\\mpq2k.exe");
        copy("lmpqapi.dll","mpq2k\\lmpqapi.dll");
        copy("storm.dll","mpq2k\\storm.dll");
        copy("staredit.exe","mpq2k\\staredit.exe");
        // True only says the files were placed, so the caller asks the user to try the load again;
        // the failed load is not retried here.
        return true;
      } catch(IOException e)
      {
        error(403,"File error fixing installation. "+e.getClass()+":"+e.getMessage());
        return false;
      }
    } else if((new File("mpq2k\\mpq2k.exe").exists())&&
             ((new File("mpq2k\\lmpqapi.dll")).exists())&&
             ((new File("mpq2k\\storm.dll")).exists())&&
             ((new File("mpq2k\\staredit.exe")).exists())
    )
    {
      // Seems ok
      return false;
    }

    // Complete failure
    error(402,"MPQ2K not installed correctly.");
    return false;
  }

  /**
   * Set by getUserInfo and read by the Protect handler.
   */
  transient int option=0;
  /**
   * Working map shared by every handler. editor creates it before the menu is built, so handlers
   * can call it without a null check.
   */
  transient MapUnderstanding mu=null;

  /**
   * Groups components so that one setStatus call enables or disables all of them. Status starts
   * false, so anything added before the first setStatus is disabled.
   */
  private class Enabler
  {
    private boolean status;
    Enabler()
    {
    }

    public boolean getStatus()
    {
      return status;
    }

    public void setStatus(boolean status)
    {
      this.status=status;
      // The stored flag is applied to every component already added, in insertion order.
      updateComponents();
    }

    private Vector items=new Vector();
    public void add(Component c)
    {
      items.add(c);
      // Components added later still take the current status at once.
      c.setEnabled(status);
    }

    private void updateComponents()
    {
      for (Enumeration e=items.elements();e.hasMoreElements();)
      {
        ((Component)(e.nextElement())).setEnabled(status);
      }
    }
  }

  /**
   * mapNoProtect covers editing buttons that need a loaded, unprotected map; mapLoaded covers
   * Save, which needs only a loaded map. Both are created in showMenu, so setButtonStatus must not
   * run before it.
   */
  transient Enabler mapNoProtect;
  transient Enabler mapLoaded;
  /**
   * Builds the single-column button menu in the main frame. Load and Quit belong to neither
   * Enabler and stay enabled. Closing the window calls quit, just like the Quit button, so the
   * user info is saved either way.
   */
  private void showMenu()
  {
    mapNoProtect=new Enabler();
    mapLoaded=new Enabler();
    Container menu= new Panel();
    menu.setLayout(new GridLayout(-1,1));
    Button but = new Button("Load");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try{
        // Kept for promptForSaveFile, which copies it as the base archive and refuses to overwrite
        // it; after Cancel the loaded map and its path stay.
        String loaded=promptForFile(mu);
        // On cancel or a rejected name the previous path is kept, so a later Save still copies the
        // map that was loaded last.
        if(loaded!=null)Reader.this.infile=loaded;
        // Runs after every load attempt that did not throw, so the buttons follow the map's
        // current loaded and protected state.
        setButtonStatus();
        } catch(IOException ioe)
        {
          error(505,"Start Load. "+ioe.getClass()+":"+ioe.getMessage());
        }
      }
    });
    menu.add(but);

    but = new Button("Protect");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        getUserInfo();
        // option was just set by the modal dialog; 0 means it was closed without confirming.
        if(option!=0)
        {
          mu.setName(username);
          mu.setEMail(useremail);
          // After protection the next setButtonStatus disables all mapNoProtect buttons, leaving
          // only Load, Save and Quit usable.
          mu.fullProtect();
          error("Done",503,"Protection Enabled.");
          setButtonStatus();
        }
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Change Terrain Type");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        int tr=mu.getTerrain();
        // Only terrain codes 4 to 7 can be converted, which match the four entries in the terrain
        // dialog; any other code is refused before the dialog opens.
        if((tr>=4)&&(tr<=7))
        {
          showTerrainChanger();
        }else
        {
          error(501,"Conversion Impossible. Only Jungle, Desert, Ice, and Twilight can be converted. ");
        }
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Change Player Colors");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showPlayerColors(mu);
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Repair Location Bug");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The return value tells whether any location was removed, and it picks between the
        // success notice and error 506.
        if(mu.repairLocationStrings())
        {
          error("Success",505,"1 or more locations deleted.");
        } else
        {
          error(506,"No corrupted locations detected.");
        }
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Load Triggers");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          loadTriggers(mu);
        }catch(IOException ioe)
        {
          error(503,"Error loading triggers. "+ioe.getClass()+":"+ioe.getMessage());
        }
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Save Triggers");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          saveTriggers(mu);
        }catch(IOException ioe)
        {
          error(504,"Error saving triggers. "+ioe.getClass()+":"+ioe.getMessage());
        }
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Copy Sections");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // Opens a second map and lets the user import chosen sections of it into mu.
          copySection();
        }catch(IOException ioe)
        {
          error(505,"Error copying sections: "+ioe.getClass()+":"+ioe.getMessage());
        }
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Save CHK");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Writes the raw CHK bytes to any chosen file, without building an archive.
        FileDialog d=new FileDialog(main,"Save CHK",FileDialog.SAVE);
        d.show();
        String outfile=d.getDirectory()+d.getFile();
        if(d.getFile()!=null)
        {
          writeCHK(outfile);
        }
      }
    }
    );
    mapNoProtect.add(but);
    menu.add(but);

    but = new Button("Save");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The archive save always starts by writing the current map to the working CHK file, which
        // promptForSaveFile then adds to the copied archive.
        writeCHK(IN_FILE);
        // writeCHK reports its own write errors; the save dialog opens only when the working file
        // exists.
        if((new File(IN_FILE)).exists())
        {
          try
          {
            promptForSaveFile();
          } catch(IOException ioe)
          {
            error(503,"Error in saving...");
          }
        }
      }
    }
    );
    mapLoaded.add(but);
    menu.add(but);


    but = new Button("Quit (No Save)");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        quit();
      }
    }
    );
    menu.add(but);
    main.add(menu);
    main.addWindowListener(
      new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            quit();
          }
        }
      );
    // Applies the initial state before the frame is shown; with no map loaded yet, the edit
    // buttons and Save start out disabled.
    setButtonStatus();

    main.pack();
    main.show();
  }

  private void setButtonStatus()
  {
    // Save stays available for protected maps; only the editing buttons turn off.
    mapNoProtect.setStatus(mu.isLoaded()&&!mu.isProtected());
    mapLoaded.setStatus(mu.isLoaded());
  }

  /**
   * Modal picker for the target terrain. The dialog closes after one conversion attempt or after a
   * no-op.
   */
  private void showTerrainChanger()
  {
    final Dialog dialog=new Dialog(main,"Terrain Changer",true);
    Container check= new Panel();
    check.setLayout(new GridLayout(2,1));
    final Choice terrain_choice=new Choice();
    terrain_choice.add("Jungle");
    terrain_choice.add("Desert");
    terrain_choice.add("Ice World");
    terrain_choice.add("Twilight");
    check.add(terrain_choice);
    Button but = new Button("Convert Terrain");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Choice indexes 0 to 3 map to terrain codes 4 to 7: picking "Ice World" (index 2) gives
        // 6.
        int tr=terrain_choice.getSelectedIndex()+4;
        // Choosing the current terrain just closes the dialog without calling convertTerrain.
        if(tr!=mu.getTerrain())
        {
          // A successful conversion shows the long warning in a text dialog, since the user has to
          // fix the terrain by hand afterwards.
          if(mu.convertTerrain(tr))
          {
            showText("Warning","550: Conversion done.\nTerrain conversion is not very exact.\nYou need to open the map in StarEdit and correct\nany terrain errors and fix any misplaced units and doodads.");
          }else
          {
            error(501,"Conversion Impossible. Only Jungle, Desert, Ice, and Twilight can be converted. ");
          }
        }
        dialog.setVisible(false);
      }
    }
    );
    check.add(but);
    dialog.add(check);
    dialog.addWindowListener(
      new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            dialog.setVisible(false);
          }
        }
      );
    dialog.pack();
    dialog.show();
  }

  /**
   * Loads the source map into a separate MapUnderstanding so mu is not overwritten, then offers
   * its sections for import.
   */
  private void copySection() throws IOException
  {
    MapUnderstanding tmp=new MapUnderstanding();
    // The returned path is not kept, so this never changes which archive a later Save copies.
    promptForFile(tmp);
    try
    {
      // Any exception from getting the source map or from the dialog is printed and shown as error
      // 601.
      showCopySection(tmp.getMap());
    }catch(Exception e)
    {
      e.printStackTrace();
      error(601,"Error in copy "+e.getClass()+":"+e.getMessage()+".");
    }
  }

  /**
   * Each checkbox selects a group of named sections, which are copied from ms into mu in the
   * listed order. A MapException stops only the rest of its own group, with error 602, and later
   * groups still run. Any other exception skips all the remaining groups and is only printed.
   */
  private void showCopySection(final Understanding.MapStore ms)
  {
    final Dialog dialog=new Dialog(main,"Copy Sections",true);
    Container check= new Panel();
    check.setLayout(new GridLayout(-1,1));

    final Checkbox map=new Checkbox("Terrain");
    check.add(map);

    final Checkbox triggers=new Checkbox("Triggers");
    check.add(triggers);

    final Checkbox colors=new Checkbox("Player Colors");
    check.add(colors);

    final Checkbox settings=new Checkbox("Player Setup");
    check.add(settings);

    final Checkbox units=new Checkbox("Units");
    check.add(units);

    final Checkbox scr=new Checkbox("StarCraft Settings");
    check.add(scr);

    final Checkbox broodwar=new Checkbox("Broodwar Settings");
    check.add(broodwar);




    Button but = new Button("Import Sections");
    but.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          if(map.getState())
          {
            try
            {
              // The terrain group copies tileset, dimensions and tile data together, so the map's
              // layers stay consistent with each other.
              mu.copySection("Tileset",ms);
              mu.copySection("Dimensions",ms);
              mu.copySection("ISOM",ms);
              mu.copySection("TILE",ms);
              mu.copySection("MTXM",ms);
              mu.copySection("Fog Of War",ms);
              mu.copySection("Doodads",ms);
              mu.copySection("Thingy",ms);
            }catch(MapUnderstanding.MapException enf){
              error(602,"Section copy failed. "+enf.getClass()+":"+enf.getMessage());
            }
          }
          if(triggers.getState())
          {
            try{
              mu.copySection("WAVs",ms);
              mu.copySection("Triggers",ms);
              mu.copySection("Briefing",ms);
              mu.copySection("Locations",ms);
              mu.copySection("Strings",ms);
              mu.copySection("Forces",ms);
              mu.copySection("Scenario",ms);
              mu.copySection("Switches",ms);
              mu.copySection("UPUS",ms);
              mu.copySection("UPRP",ms);
            }catch(MapUnderstanding.MapException enf){
              error(602,"Section copy failed. "+enf.getClass()+":"+enf.getMessage());
            }
          }
          if(colors.getState())
          {
            try
            {
              mu.copySection("Color",ms);
            }catch(MapUnderstanding.MapException enf){
              error(602,"Section copy failed. "+enf.getClass()+":"+enf.getMessage());
            }
          }
          if(settings.getState())
          {
            try
            {
              mu.copySection("Race",ms);
              mu.copySection("Slot Control",ms);
              mu.copySection("StarEdit Owner",ms);
            }catch(MapUnderstanding.MapException enf){
              error(602,"Section copy failed. "+enf.getClass()+":"+enf.getMessage());
            }
          }
          if(units.getState())
          {
            try{
              mu.copySection("Units",ms);
            }catch(MapUnderstanding.MapException enf){
              error(602,"Section copy failed. "+enf.getClass()+":"+enf.getMessage());
            }
          }
          if(scr.getState())
          {
            try{
              mu.copySection("Player Unit Restrictions",ms);
              mu.copySection("Player Upgrade Restrictions",ms);
              mu.copySection("Player Technology Restrictions",ms);
              mu.copySection("Unit Settings",ms);
              mu.copySection("Upgrade Settings",ms);
              mu.copySection("Technology Settings",ms);
            }catch(MapUnderstanding.MapException enf){
              error(602,"Section copy failed. "+enf.getClass()+":"+enf.getMessage());
            }
          }
          if(broodwar.getState())
          {
            try{
              // "Player Unit Restrictions" is in both the settings group and this one, so ticking
              // both boxes copies it twice.
              mu.copySection("Player Unit Restrictions",ms);
              mu.copySection("Player Upgrade Restrictions Extended",ms);
              mu.copySection("Player Technology Restrictions Extended",ms);
              mu.copySection("Unit Settings Extended",ms);
              mu.copySection("Upgrade Settings Extended",ms);
              mu.copySection("Technology Settings Extended",ms);
            }catch(MapUnderstanding.MapException enf){
              error(602,"Section copy failed. "+enf.getClass()+":"+enf.getMessage());
            }
          }
        }catch(Exception eee)
        {
          eee.printStackTrace();
        }
        // The dialog closes whether or not the copies succeeded.
        dialog.setVisible(false);
      }
    }
    );
    check.add(but);
    dialog.add(check);
    dialog.addWindowListener(
      new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            dialog.setVisible(false);
          }
        }
      );
    dialog.pack();
    dialog.show();
  }


  /**
   * Public entry that builds the menu window.
   */
  public void mainMenu() throws IOException
  {
    showMenu();
  }

  /**
   * Path of the last map loaded through the Load button. It is saved in the status file, used as
   * the source archive for Save, and compared against the output path so the original is never
   * overwritten.
   */
  String infile=null;
  /**
   * A fixed stream identifier lets reload read a status file written by an earlier build of this
   * class, as long as the class stays compatible.
   */
  private static final long serialVersionUID=8959264854951834821L;

  /** Prompt for file to save into and save
   * <code>promptForSaveFile</code> prompts the user for a filename
   * to save a map to. The original map is copied there and the
   * current CHK file is added into it with mpq2k.
   * @exception IOException if an error occurs
   */
  public void promptForSaveFile() throws IOException
  {
    // Repeats the dialog until one save attempt has run or the user cancels. A name equal to
    // infile, a name with a quote, or an extension other than .scm or .scx gives an error and
    // reopens the dialog.
    FileDialog d=new FileDialog(main,"Save Map",FileDialog.SAVE);
    // Set default to SC Maps
    if(new File(SC_MAPS).exists())d.setDirectory(SC_MAPS);
    String outfile=null;
    boolean saved=false;
    while(!saved)
    {
      d.show();
      outfile=d.getDirectory()+d.getFile();
      if(d.getFile()!=null)
      {
        // Plain string comparison; the same file reached through a path that differs in case or
        // form is not caught.
        if(outfile.equals(infile))
        {
          error(201,"Cannot overwrite original.");
        }else if(outfile.indexOf('"')!=-1)
        {
          error(202,"Filename cannot contain quotes(\").");
        }else if(outfile.toLowerCase().endsWith(".scx")||outfile.toLowerCase().endsWith(".scm"))
        {
          // Copy input file to output file
          copy(infile,outfile);

          // The command "a" adds the working CHK file into the copied archive under the same entry
          // name the load extracted from.
          Process process=Runtime.getRuntime().exec(new String[]{"mpq2k\\mpq2k","a",outfile,IN_FILE,"staredit\\"+IN_FILE});
          final InputStream inp=process.getInputStream();
          // Drains the tool's output to the console while the main thread waits, just like the
          // reader thread in readMPQ.
          new Thread("outreader") {
            public void run()
            {
              try
              {
                byte[] c=new byte[80];
                int n=0;
                while(n!=-1)
                {
                  int avail=inp.available();
                  if(avail<=0)avail=1;
                  if(avail>c.length)avail=c.length;
                  n=inp.read(c,0,avail);
                  for(int i=0;i<n;i++)
                  {
                    System.out.print((char)c[i]);
                  }
                  System.out.flush();
                }
               } catch(Exception e){e.printStackTrace();}
               System.out.println();
            }}.start();
          try
          {
            // The copy already made the file, so the tool's exit status tells whether the CHK went
            // in.
            int status=process.waitFor();
            // Check for success
            File ffinal_check=new File(outfile);
            // Both a zero exit status and the output file's existence are needed for the success
            // notice.
            if(status==0&&ffinal_check.exists())
            {
              error("Done",399,"Map '"+outfile+"' successfully written.");
            }else
            {
              error(305,"Save error writing '"+outfile+"'.");
            }
          }catch(Exception e)
          {
            e.printStackTrace();
            error(306,"Error running mpq2k "+e.getClass()+":"+e.getMessage()+".");
          }
          // An attempt ends the loop even when the tool failed, so the dialog is not shown again
          // after error 305 or 306.
          saved=true;
        }else
        {
          error(203,"Filename should end in .scm or .scx (BroodWar only)");
        }
      }else
      {
        // Cancelling returns without writing anything.
        return;
      }
    }
  }
  /**
   * Starts each session with a new, empty map, so nothing from an earlier run except the user info
   * and infile carries over.
   */
  public void editor() throws IOException
  {
    mu=new MapUnderstanding();
    mainMenu();
  }

  // Utility Functions

  /**Read file into byte array
   * <code>readFile</code> reads the entire file specified into a byte array.
   * @param filename A <code>String</code> giving the file to read.
   * @return a <code>byte[]</code> containing the bytes of the file.
   * @exception IOException if an error occurs
   */
  private byte[] readFile(String filename) throws IOException
  {
    // Reads the whole file into memory in one pass; the array size is set from the file length.
    RandomAccessFile inp=new RandomAccessFile(filename,"r");
    long inlen=inp.length();
    // A file larger than the int range would overflow this cast, so inputs are assumed to be
    // map-sized.
    byte[] buf=new byte[(int)inlen];
    inp.read(buf);
    inp.close();
    return buf;
  }

  /** Read CHK
   * <code>readCHK</code> reads the given chk file into the
   * <code>MapUnderstanding</code> object given.
   * @param mu the <code>MapUnderstanding</code> value to read into
   * @param filename a <code>String</code> value to read from
   * @exception IOException if the file cannot be read or is not a map
   */
  public void readCHK(MapUnderstanding mu, String filename) throws IOException
  {
    // Failures are printed and passed on to the caller, which shows them.
    try{
      // The file is read fully before mu.load is called.
      byte[] buf=readFile(filename);
      if(Reader.debug>0)
      {
        System.err.println("Debug mode: "+debug);
      }

      // The buffer is handed to mu.load; a failure there is wrapped below, like a read failure.
      mu.load(buf);

      if(Reader.debug>0)
      {
        mu.dump();
        mu.showStrings();
      }

      // A known protection version triggers a notice after a successful load. The map stays loaded
      // in every case, and setButtonStatus then decides which edits are offered.
      switch(mu.getProtectionVersion())
      {
        case -1:
        {
          showText("Protected","Protected with Scum Protector 1.1 by Calder");
          break;
        }
        case -2:
        {
          showText("Protected","Protected with SCM/SCX Protector by Vell Tarin");
          break;
        }
        // Version 0 is the unprotected case, so no notice is shown.
        case 0:
        {
          break;
        }
        case 1:
        {
          showText("Protected","Protected with GUEdit beta by Brightfold\n"+mu.getGUInfo());
          break;
        }
        default:
        {
          showText("Protected","Protected with GUEdit Unknown Version\n"+mu.getGUInfo());
          break;
        }
      }

    } catch(Exception e)
    {
      e.printStackTrace();
      // The original exception is reduced to its text, so callers see only an IOException whose
      // message names the first cause.
      throw new IOException(e.toString());
    }

  }

  /**
   * Serializes mu and writes the bytes to the file, replacing its contents. Failures are reported
   * as error 502 and not thrown, so callers check for the file to see whether it worked.
   */
  public void writeCHK(String filename)
  {
    byte[] buf=mu.store();
    if(Reader.debug>2)System.err.println("New Size "+buf.length);

    // Write
    try
    {
      FileOutputStream out=new FileOutputStream(filename);
      try
      {
        out.write(buf);
      } finally
      {
        out.close();
      }
    } catch(IOException ioe)
    {
      // Output that was partly written is left in place; the stream is still closed by the finally
      // block.
      error(502,"Unable to write "+filename+". "+ioe.getClass()+":"+ioe.getMessage());
    }
  }

  /**
   * Copies the whole file through memory, so the source is read completely before the target is
   * opened. The target is created if missing and overwritten if present.
   */
  public static void copy(String inname,String outname) throws IOException
  {
      RandomAccessFile in=new RandomAccessFile(inname,"r");
      byte[] tmpout=new byte[(int)(in.length())];
      in.read(tmpout);
      in.close();
      RandomAccessFile out=new RandomAccessFile(outname,"rw");
      out.write(tmpout);
      // drop leftover bytes when overwriting a longer file
      out.setLength(tmpout.length);
      out.close();
  }
}
