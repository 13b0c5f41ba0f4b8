/*
 * Waits, stops the application with stop.bat if it exists, copies every file from .\temp into the
 * working directory and clears temp if the copy succeeds, deletes files listed in
 * to_be_deleted.txt, then launches run.bat and exits. writeToFile probes whether the system temp
 * directory can be written, and its result picks the startup delay. All paths are relative to the
 * working directory, and the copy and delete steps rely on Windows cmd.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/** Applies updated files from the temp folder and restarts application */
public class Restarter {

    public static void main(String[] argv) {
        // Default delay in milliseconds, raised to 15000 when the probe write fails.
        int iWait = 500;
        try {
            // The probe file is written only to test writability; its three bytes have no meaning.
            String sFile = new StringBuffer().append(System.getProperty("java.io.tmpdir")).append(System.getProperty("file.separator")).append("x_x_x").toString();
            byte [] bytes = { 1, 2, 3 };
            // wait longer if the temp directory cannot be written
            if (!writeToFile(sFile, bytes))
                iWait = 15000;
            Thread.sleep(iWait);

            // stop
            String sCmd = "stop.bat";
            File ff = new File(sCmd);
            // waitFor blocks until stop.bat ends, so copying starts only after the stop command
            // finishes.
            if (ff.exists())
                Runtime.getRuntime().exec(sCmd).waitFor();
            Runtime rt = Runtime.getRuntime();

            // copy updated files
            if (rt.exec(new String[] { "cmd", "/c", "copy", ".\\temp\\*.*", "." }).waitFor() == 0)
                // delete temporary files
                rt.exec(new String[] { "cmd", "/c", "del", "/q", ".\\temp\\*.*" });

            // delete deleted files
            File file_del = new File("to_be_deleted.txt");
            if (file_del.exists()) {
                BufferedReader bin = new BufferedReader(new FileReader(file_del));
                String sFileName = null;
                while ((sFileName = bin.readLine()) != null) {
                    // Each line is a path relative to the working directory; a failed delete is
                    // silently ignored.
                    new File(new StringBuffer().append(".").append(System.getProperty("file.separator")).append(sFileName).toString()).delete();
                }
                bin.close();
                //delete file
                file_del.delete();
            }

            // start application
            Thread.sleep(2000);
            rt.exec("run.bat");
            // Keeps this process alive for 10 seconds after launching run.bat.
            Thread.sleep(10000);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The exit code is 0 even after an exception.
        System.exit(0);
    }

    public static boolean writeToFile(String filename, byte data[])
    {
        boolean result = false;
        try {
            // Creates the file or truncates an existing one.
            FileOutputStream out = new FileOutputStream (filename);
            out.write (data);
            out.close();
            result = true;
        } catch (FileNotFoundException ex) { } catch (IOException ex) { }

        // True only when open, write and close all succeeded; any IOException yields false.
        return result;
    }
}
