/*
 * Runs an external command and returns its standard output as one string, with the platform line
 * separator after each line. exec2 drains stderr on a separate thread while it reads stdout. It
 * then joins either all lines or only the first hundred, and any exception yields an empty string.
 */
package app.crash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public final class ShellExec {
	public static String exec2(final String[] cmd, boolean firstLinesOnly){
		// A null or empty command array returns an empty string without starting a process.
		if(cmd == null || cmd.length <= 0) return "";
		String ret = "";
		BufferedReader reader = null;
		Process started = null;
		try{
			final Process process = Runtime.getRuntime().exec(cmd);
			started = process;
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			// Drain the error stream so the process cannot block on it
			(new Thread(new Runnable(){
				@Override public final void run(){
					try{
						final InputStream isError = process.getErrorStream();
						byte[] buf = new byte[1024 * 8];
						while(isError.read(buf) >= 0) {}
					}catch(IOException e){}
				}//run()
			})).start();
			
			ArrayList<String> lines = new ArrayList<String>();
			String line = "";
			// Blocks until stdout reaches end of stream.
			while((line = reader.readLine()) != null){
				lines.add(line);
			}//while
			if(firstLinesOnly){
				ret = joinFirstLines(lines);
			}else{
				ret = joinLines(lines);
			}//if-else
		}catch(Exception ex){
			// Output already collected is discarded here, so callers cannot tell an error from
			// empty output.
			ret = "";
		}finally{
			// cleanup
			if(reader != null){
				try{ reader.close(); }catch(final IOException ex){}
			}//if
			// Ends the process if still running and closes its remaining streams
			if(started != null) started.destroy();
		}//try-catch
		return ret;
	}//exec2()
	
	
	private static String joinFirstLines(final ArrayList<String> lines){
		if(lines != null && lines.size() > 0){
			Iterator<String> iter = lines.iterator();
			StringBuilder sb = new StringBuilder();
			String br = System.getProperty("line.separator");
			int lineCount = 0;
			while(iter.hasNext()){
				if(lineCount == 100) break;
				sb.append(iter.next());
				sb.append(br);
				lineCount++;
			}//while
			return sb.toString();
		}//if
		return "";
	}//joinFirstLines()
	
	
	private static String joinLines(final ArrayList<String> lines){
		// A null or empty list gives an empty string rather than a lone separator.
		if(lines != null && lines.size() > 0){
			Iterator<String> iter = lines.iterator();
			StringBuilder sb = new StringBuilder();
			String br = System.getProperty("line.separator");
			while(iter.hasNext()){
				sb.append(iter.next());
				sb.append(br);
			}//while
			return sb.toString();
		}//if
		return "";
	}//joinLines()
}//ShellExec
