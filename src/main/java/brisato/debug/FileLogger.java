/*
 * Appends text to a single log file in the root of external storage through a lazily created
 * shared instance. open and close are counted in pairs: the writer opens on the first open only
 * when the debug switch is on and, on Android M and later, both storage permissions are granted.
 * The last close closes the writer and drops the shared instance, so the next getInstance builds a
 * fresh one. write does nothing until a writer exists.
 */
package brisato.debug;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class FileLogger {
    /**
     * Resolved once, when the instance is created.
     */
    private final String logPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Created on first getInstance with no synchronization, and set back to null when the count of
     * opens falls to zero.
     */
    private static FileLogger logger=null;
    private int openCount=0;
    private OutputStreamWriter writer = null;
    private boolean enabled = false;

    private FileLogger(){
    }

    public static FileLogger getInstance(){

        if(logger==null) {
            logger = new FileLogger();
        }
        return logger;
    }

    public final void open(Context context){

        // Counted before any check, so every open, even one that logs nothing, needs a matching
        // close.
        openCount++;
        if(!brisato.ccid.DebugSwitch.enabled) {
            return;
        }
        // Once a writer exists, later opens only raise the count.
        if(writer != null){
            return;
        }
        enabled = true;
        // logging needs storage permissions on newer Android versions
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                enabled = false;
            }
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                enabled = false;
            }
        }

        if(!enabled){
            return;
        }

        try {

            String fileDirAndName = logPath + '/' + "ReaderSClog.txt";
            // true opens the file in append mode, so each session adds to the existing log.
            FileOutputStream fOut = new FileOutputStream(fileDirAndName, true);
            writer = new OutputStreamWriter(fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // After a failed open, enabled stays true but writer is null, so write and close do
            // nothing with it.
            writer = null;
        }
    }

    /**
     * When logging is disabled, close only lowers the count and keeps the instance. Otherwise the
     * writer closes only when the count reaches zero.
     */
    public final void close(){
        openCount--;
        if(!enabled){
            return;
        }
        if(openCount>0){
            return;
        }

        try {
            if (writer != null) {
                writer.close();
            }
            writer = null;
        }catch (IOException e){
            e.printStackTrace();
        }
        if(openCount==0) {
            logger = null;
        }
    }

    /**
     * Flushes after each write so the text reaches the file at once.
     */
    public final void write(String data){
        if(!enabled){
            return;
        }
        if(writer==null){
            return;
        }
        try {
            writer.write(data);
            writer.flush();
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
