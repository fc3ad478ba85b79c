package psdi.util.logging;

public class FldDefltFolder {
   /** Log folder, relative to the working folder, used when mxe.logging.rootfolder is empty. */
   public static final String subfolder = "logs";
}
