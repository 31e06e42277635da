/*
 * Copies logcat output into a dated text file in the app's files directory, running on the
 * IntentService worker thread. onHandleIntent prepares the MultifonTemp folder, starts logcat and
 * wraps its output in a reader. Each setup failure sets the shared cancel flag, which skips the
 * copy. The copy writes a timestamped header, then each logcat line prefixed with the current
 * time. onDestroy sets the same flag and ends logcat, which stops the loop from the main thread.
 */
package ru.evnotor.nexi.nexitaxi.utils.debug;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evnotor.nexi.nexitaxi.utils.LogUtil;

public class LogService extends IntentService {

    private File cacheDir;
    private final String[] LOGCAT_CMD = new String[]{"logcat"};
    private final int BUFFER_SIZE = 1024;
    private java.lang.Process logprocess = null;
    private BufferedReader reader = null;
    /**
     * Shared between the worker thread and onDestroy; once set, nothing in this class clears it.
     */
    private AtomicBoolean mCanceled = new AtomicBoolean(false);

    public LogService() {
        super("LogService");
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    protected void onHandleIntent(Intent intent) {

        File appDir = getFilesDir();
        if(appDir != null) {
            cacheDir = new File(appDir,"MultifonTemp");
            if (!cacheDir.exists()){
               cacheDir.mkdirs();
            }
           } else{
            mCanceled.set(true);
        }
        try {
            logprocess = Runtime.getRuntime().exec(LOGCAT_CMD);
        } catch (IOException e1) {
            e1.printStackTrace();
            mCanceled.set(true);
        }
        // If exec failed, logprocess is null here and the copy stays cancelled.
        try {
            if (logprocess != null) {
                reader = new BufferedReader(new InputStreamReader(logprocess.getInputStream()), BUFFER_SIZE);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mCanceled.set(true);
        }
        if (!mCanceled.get()) {
		try {
			Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd_MM_yyyy");
            String formattedDate = df.format(c.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDateTime=sdf.format(c.getTime());
            SimpleDateFormat tdf = new SimpleDateFormat("HH:mm:ss");
			String filename=cacheDir  + File.separator + "log_" + formattedDate +".txt";
			File originalfile = new File(filename);
			File file = new File(filename);
			int attempt=0;
			// Looks for the first free numbered name: if log_<date>.txt exists and _1 is taken, _2
			// is chosen.
			while (file.exists()){
				attempt++;
    			file = new File(cacheDir + File.separator + "log_" + formattedDate + "_"+String.valueOf(attempt)+".txt");
    		}
    		// An existing file for today is renamed to the numbered name, so this run writes under
    		// the plain dated name.
    		if (attempt > 0){
    			originalfile.renameTo(file);
    			originalfile = new File(filename);
    		}
            if (!originalfile.exists()){
                originalfile.createNewFile();
            }
            FileWriter fstream = new FileWriter(originalfile.getPath(),true);
	        BufferedWriter fbw = new BufferedWriter(fstream);
            // The file and the reader are closed however the copy ends.
            try {
                fbw.newLine();
                fbw.write("=============== "+ formattedDateTime);
                fbw.newLine();
                // Runs until onDestroy sets the flag and ends logcat, or until logcat's output
                // ends.
                String line;
                while (!mCanceled.get() && (line = reader.readLine()) != null){
                    String formattedTime=tdf.format(Calendar.getInstance().getTime());
                    fbw.write(formattedTime+" "+line);
                    fbw.newLine();
                    // Flushing after each line keeps the file current if the process is killed
                    // mid-run.
                    fbw.flush();
                }
            } finally {
                fbw.close();
                reader.close();
            }
							
		} catch (Exception e) {
			// Any failure while setting up or copying the file is logged and ends the copy; logcat
			// is still destroyed below.
			LogUtil.Log(e.getMessage());
            e.printStackTrace();
	    }
        }
        // Ends logcat also when the loop stopped because its output ended or an error occurred.
        if (logprocess != null) {
            logprocess.destroy();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the copy loop that runs on the worker thread; ending logcat ends a blocked read.
        mCanceled.set(true);
        if (logprocess != null) {
            logprocess.destroy();
        }
        super.onDestroy();
    }
}
