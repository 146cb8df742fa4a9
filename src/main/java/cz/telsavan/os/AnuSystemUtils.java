package cz.telsavan.os;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import cz.telsavan.util.StringUtils;

public class AnuSystemUtils {

	/**
	 * Total RAM in bytes, read from /proc/meminfo; 0 when it can't be read.
	 */
	public static long getTotalRAM() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("MemTotal:"))
						return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		}
		return 0;
	}

	/**
	 * Runs the command and returns its standard output, or "" when it can't be run.
	 */
	public static String execute(String... command) {
		try {
			final Process process = new ProcessBuilder(command).start();
			new Thread() {
				@Override
				public void run() {
					try {
						StringUtils.stringFromInputStream(process.getErrorStream());
					} catch (Exception e) {
					}
				}
			}.start();
			String output = StringUtils.stringFromInputStream(process.getInputStream());
			process.waitFor();
			return output != null ? output : "";
		} catch (IOException e) {
			return "";
		} catch (InterruptedException e) {
			return "";
		}
	}
}
