package NorvaNo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one of the stand-ins in stubs/ as its own process ("java stubs/X.java args") and reads
 * the address it prints ("X listening on http://127.0.0.1:PORT").
 */
final class Stub implements AutoCloseable {
  final Process process;
  final String url;

  Stub(String name, String... args) throws IOException {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    command.add("stubs/" + name + ".java");
    command.addAll(Arrays.asList(args));
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    String line;
    String found = null;
    while (found == null && (line = out.readLine()) != null) {
      int at = line.indexOf(" listening on ");
      if (at >= 0) {
        found = line.substring(at + " listening on ".length()).trim();
      }
    }
    if (found == null) {
      process.destroy();
      throw new IOException(name + " did not start");
    }
    url = found.endsWith("/") ? found.substring(0, found.length() - 1) : found;
    Thread drain = new Thread(() -> {
      try {
        while (out.readLine() != null) {
          // keep the pipe empty so the stand-in never blocks on its output
        }
      } catch (IOException ignored) {
        // the process ended
      }
    });
    drain.setDaemon(true);
    drain.start();
  }

  @Override
  public void close() {
    process.destroy();
  }
}
