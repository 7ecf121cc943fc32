// The stand-in server's console: loads the plug-in jar, ticks 20 times a second and runs one action per input line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {
    private static final String END = new String("end of input");

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        String jar = null;
        List<String> options = new ArrayList<>(List.of("--echo"));
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) dir = Path.of(args[++i]);
            else if (args[i].startsWith("--")) options.add(args[i]);
            else jar = args[i];
        }
        ClassLoader loader = Console.class.getClassLoader();
        if (jar != null) {
            // The plug-in's own jar is searched first for resources, as a plug-in class loader does.
            loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, loader) {
                @Override
                public URL getResource(String name) {
                    URL url = findResource(name);
                    return url != null ? url : super.getResource(name);
                }
            };
        }
        StandIn server = StandIn.start(dir, loader, options.toArray(String[]::new));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        // `wait N` lets N seconds of real time pass, ticking, before the next line is read.
        long next = System.nanoTime() + 50_000_000L;
        long pause = 0;
        while (server.running()) {
            long left = next - System.nanoTime();
            String line = null;
            if (System.nanoTime() < pause) {
                if (left > 0) TimeUnit.NANOSECONDS.sleep(left);
            } else {
                line = lines.poll(Math.max(0, left), TimeUnit.NANOSECONDS);
            }
            // Identity check: only the reader's sentinel ends the loop, so a typed line reading
            // 'end of input' is passed to run like any other line.
            if (line == END) break;
            if (line != null) {
                try {
                    if (line.startsWith("wait ")) pause = System.nanoTime() + (long) (Double.parseDouble(line.substring(5).trim()) * 1e9);
                    else server.run(line);
                } catch (IllegalArgumentException e) {
                    System.out.println("! " + e.getMessage());
                }
                continue;
            }
            server.tick(1);
            // Each tick moves the deadline on by 50 ms, but it never trails real time by more than
            // one second, so after a 3 s stall about 20 catch-up ticks run back to back.
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
        }
        server.stop();
        System.exit(0);
    }
}
