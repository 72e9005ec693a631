/*
 * A plain stand-in for the cash unit, the device that CkSocket talks to; it is not the unit's own
 * software. It keeps one currency's coins and notes in memory and answers each command with one
 * frame whose fields follow from what the caller did.
 *
 * Run: java stubs/CashUnit.java [hostPort] [officePort] [seed]   (defaults: 4000 4001 1234)
 * Every line typed on its standard input goes to the client as a frame as it is ($113|1#,
 * $114|1234# ...); a typed value in, $107|kind|denomination|quantity#, also adds to the levels.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

public class CashUnit {
    private static final String CC = "EUR";
    // Kinds as the unit counts them: 1 coins, 2 notes, 5 both.
    private static final int COINS = 1;
    private static final int NOTES = 2;
    private static final int ALL = 5;

    private static class Denom {
        int kind;
        int level;
        int low;
        int max;
        int inhibit;
        int cashBox;

        Denom(int kind, int level, int low, int max) {
            this.kind = kind;
            this.level = level;
            this.low = low;
            this.max = max;
        }
    }

    private final Map<Integer, Denom> denoms = new LinkedHashMap<>();
    private final String[] properties = new String[22];
    private final String[] network;
    private final String[] firmware = {"1.0.0", "1.0.0", "1.0.0"};
    private final int seed;
    private int key;
    private int totalIn;
    private int totalOut;
    private int totalToCashBox;
    private int target;
    private int change;
    private int brokenCents;
    private int coinCounter;
    private int noteCounter;
    private int lastIn;
    private int lastInDenom;
    private OutputStream client;

    CashUnit(int hostPort, int officePort, int seed) {
        this.seed = seed;
        for (int coin : new int[]{5, 10, 20, 50, 100, 200}) {
            denoms.put(coin, new Denom(COINS, 20, 5, 100));
        }
        for (int note : new int[]{500, 1000, 2000}) {
            denoms.put(note, new Denom(NOTES, 10, 2, 50));
        }
        Arrays.fill(properties, "0");
        network = new String[]{"cashunit", "0", "127.0.0.1", "127.0.0.1", "255.0.0.0", "127.0.0.1", "127.0.0.1",
                String.valueOf(hostPort), String.valueOf(officePort), String.valueOf(seed)};
    }

    public static void main(String[] args) throws Exception {
        int hostPort = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
        int officePort = args.length > 1 ? Integer.parseInt(args[1]) : 4001;
        int seed = args.length > 2 ? Integer.parseInt(args[2]) : 1234;
        CashUnit unit = new CashUnit(hostPort, officePort, seed);
        for (int port : new int[]{hostPort, officePort}) {
            ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            new Thread(() -> unit.serve(server)).start();
        }
        System.out.println("Cash unit stand-in on ports " + hostPort + " and " + officePort + ", seed " + seed);
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        for (String line = typed.readLine(); line != null; line = typed.readLine()) {
            if (!line.trim().isEmpty()) {
                unit.typed(line.trim());
            }
        }
    }

    private void serve(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                synchronized (this) {
                    client = socket.getOutputStream();
                }
                InputStream in = socket.getInputStream();
                StringBuilder command = new StringBuilder();
                for (int c = in.read(); c != -1; c = in.read()) {
                    if (c != '#') {
                        command.append((char) c);
                        continue;
                    }
                    System.out.println("Received : " + command + "#");
                    synchronized (this) {
                        List<String> frames = new ArrayList<>();
                        String reply = handle(command.toString().replaceFirst("^\\$", "").split("\\|", -1), frames);
                        frames.add(reply);
                        for (String frame : frames) {
                            send(frame);
                        }
                    }
                    command.setLength(0);
                }
            } catch (IOException e) {
                System.out.println("Client gone: " + e.getMessage());
            }
        }
    }

    private synchronized void typed(String frame) throws IOException {
        String[] f = frame.replaceFirst("^\\$", "").replaceFirst("#$", "").split("\\|", -1);
        if (f[0].equals("107") && f.length > 3) {
            Denom d = denoms.get(Integer.parseInt(f[2]));
            int quantity = Integer.parseInt(f[3]);
            if (d != null) {
                d.level += quantity;
                if (d.kind == COINS) {
                    coinCounter += quantity;
                } else {
                    noteCounter += quantity;
                }
            }
            lastInDenom = Integer.parseInt(f[2]);
            lastIn = lastInDenom * quantity;
            totalIn += lastIn;
        }
        send(frame);
    }

    private void send(String frame) throws IOException {
        if (client == null) {
            System.out.println("No client for " + frame);
            return;
        }
        System.out.println("Sending : " + frame);
        client.write(frame.getBytes(StandardCharsets.ISO_8859_1));
        client.flush();
    }

    private static String ok(String code, Object... fields) {
        StringBuilder frame = new StringBuilder("$").append(code).append("|1");
        for (Object field : fields) {
            frame.append('|').append(field);
        }
        return frame.append('#').toString();
    }

    private static String refuse(String code, int error, String text) {
        return "$" + code + "|0|" + error + "|" + text + "#";
    }

    /** Parses a list such as "5,10"; null when a denomination is unknown. */
    private List<Denom> list(String text) {
        List<Denom> result = new ArrayList<>();
        for (String denom : text.split(",")) {
            Denom d = denoms.get(Integer.valueOf(denom.trim()));
            if (d == null) {
                return null;
            }
            result.add(d);
        }
        return result;
    }

    private static String join(List<Denom> list, ToIntFunction<Denom> field) {
        return list.stream().map(d -> String.valueOf(field.applyAsInt(d))).collect(Collectors.joining(","));
    }

    private static int[] ints(String text) {
        return Arrays.stream(text.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    private static String changeState(int newState, String code, List<String> frames) {
        frames.add("$106|" + newState + "#");
        return ok(code);
    }

    /** Pays the quantities from the levels, one $108 event a denomination. */
    private void payOut(Map<Integer, Integer> quantities, List<String> frames) {
        for (Map.Entry<Integer, Integer> paid : quantities.entrySet()) {
            Denom d = denoms.get(paid.getKey());
            d.level -= paid.getValue();
            totalOut += paid.getKey() * paid.getValue();
            frames.add("$108|" + d.kind + "|" + paid.getKey() + "|" + paid.getValue() + "#");
        }
    }

    /** Moves quantities to the cash box, one $109 event a denomination. */
    private void toCashBox(Map<Integer, Integer> quantities, List<String> frames) {
        for (Map.Entry<Integer, Integer> moved : quantities.entrySet()) {
            Denom d = denoms.get(moved.getKey());
            d.level -= moved.getValue();
            d.cashBox += moved.getValue();
            totalToCashBox += moved.getKey() * moved.getValue();
            frames.add("$109|" + d.kind + "|" + moved.getKey() + "|" + moved.getValue() + "#");
        }
    }

    /** The quantities for denoms and counts, or null when one is unknown or short. */
    private Map<Integer, Integer> specific(String denomText, String countText) {
        int[] values = ints(denomText);
        int[] counts = ints(countText);
        Map<Integer, Integer> quantities = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            Denom d = denoms.get(values[i]);
            if (d == null || i >= counts.length || d.level < counts[i]) {
                return null;
            }
            quantities.put(values[i], counts[i]);
        }
        return quantities;
    }

    private static boolean of(Denom d, int kind) {
        return kind == ALL || d.kind == kind;
    }

    /** The reply to one command; events that come before it go into frames. */
    private String handle(String[] f, List<String> frames) {
        String code = f[0];
        List<Denom> all = new ArrayList<>(denoms.values());
        List<Denom> asked;
        switch (code) {
            case "47":
                key = 1 + new Random().nextInt(99999);
                return "$47|" + key + "#";
            case "57":
                return f[1].equals(String.valueOf(key + seed)) ? "$57|5#" : refuse(code, 1, "Wrong key");
            // States in the library's order: 0 Initial, 1 Disabled, 2 Enabled, 3 Paying, 4 Refilling.
            case "14":
                return changeState(2, code, frames);
            case "9":
            case "33":
                return changeState(1, code, frames);
            case "67":
                return changeState(4, code, frames);
            case "48":
                return changeState(0, code, frames);
            case "60": {
                int id = Integer.parseInt(f[1]);
                if (id < 0 || id >= properties.length) {
                    return refuse(code, 6, "Unknown property");
                }
                properties[id] = f[2];
                return ok(code);
            }
            case "39":
                properties[4] = f[1];
                return ok(code, (Object[]) properties);
            case "66":
                return ok(code, (Object[]) properties);
            case "42":
                target = Integer.parseInt(f[1]);
                return ok(code);
            case "51":
                return ok(code, target);
            case "43":
                return ok(code, totalIn);
            case "44":
                return ok(code, totalOut);
            case "45":
                return ok(code, totalToCashBox);
            case "29": {
                int value = Integer.parseInt(f[1]);
                int smallest = denoms.keySet().iterator().next();
                int rest = value - value % smallest;
                // Largest denominations first; what no coin is small enough for stays as broken cents.
                List<Integer> largestFirst = new ArrayList<>(denoms.keySet());
                Collections.reverse(largestFirst);
                Map<Integer, Integer> quantities = new LinkedHashMap<>();
                for (int denom : largestFirst) {
                    int count = Math.min(rest / denom, denoms.get(denom).level);
                    if (count > 0) {
                        quantities.put(denom, count);
                        rest -= denom * count;
                    }
                }
                if (rest != 0) {
                    return refuse(code, 12, "Not enough change");
                }
                if (f[2].equals("0")) {
                    brokenCents += value % smallest;
                    payOut(quantities, frames);
                }
                return ok(code);
            }
            case "30":
            case "87": {
                Map<Integer, Integer> quantities = specific(f[1], f[2]);
                if (quantities == null) {
                    return refuse(code, 12, "Not enough change");
                }
                if (f[3].equals("0")) {
                    payOut(quantities, frames);
                }
                return ok(code);
            }
            case "5": {
                int low = all.stream().anyMatch(d -> d.level < d.low) ? 1 : 0;
                int full = all.stream().anyMatch(d -> d.kind == COINS && d.level >= d.max) ? 1 : 0;
                int coinBox = all.stream().anyMatch(d -> d.kind == COINS && d.cashBox > 0) ? 1 : 0;
                int noteBox = all.stream().anyMatch(d -> d.kind == NOTES && d.cashBox > 0) ? 1 : 0;
                return ok(code, low, full, coinBox, noteBox);
            }
            case "17": {
                String values = denomsWhere(d -> d.cashBox > 0);
                if (values.isEmpty()) {
                    return ok(code);
                }
                return ok(code, CC, values, join(list(values), d -> d.cashBox));
            }
            case "11": {
                // EmptyCashBox sends the kind's code, EmptyCashBoxEx its position (0, 1, 2) and a box id.
                int kind = Integer.parseInt(f[1]);
                if (f.length > 2) {
                    kind = new int[]{COINS, NOTES, ALL}[kind];
                }
                for (Denom d : all) {
                    if (of(d, kind)) {
                        d.cashBox = 0;
                    }
                }
                return ok(code);
            }
            case "12": {
                int kind = Integer.parseInt(f[1]);
                Map<Integer, Integer> quantities = new LinkedHashMap<>();
                for (Map.Entry<Integer, Denom> e : denoms.entrySet()) {
                    if (of(e.getValue(), kind) && e.getValue().level > 0) {
                        quantities.put(e.getKey(), e.getValue().level);
                    }
                }
                toCashBox(quantities, frames);
                return ok(code);
            }
            case "13": {
                Map<Integer, Integer> quantities = specific(f[1], f[2]);
                if (quantities == null) {
                    return refuse(code, 2, "Unknown or short denomination");
                }
                toCashBox(quantities, frames);
                return ok(code);
            }
            case "15": {
                Denom d = denoms.get(Integer.parseInt(f[1]));
                if (d == null) {
                    return refuse(code, 2, "Unknown denomination");
                }
                d.level = Integer.parseInt(f[2]) + (f[3].equals("1") ? d.level : 0);
                return ok(code);
            }
            case "19":
            case "8":
            case "23":
                asked = list(f[1]);
                if (asked == null) {
                    return refuse(code, 2, "Unknown denomination");
                }
                return ok(code, join(asked, code.equals("19") ? d -> d.level : code.equals("8") ? d -> d.low : d -> d.max));
            case "27":
            case "35": {
                asked = list(f[1]);
                int[] values = ints(f[2]);
                if (asked == null || values.length != asked.size()) {
                    return refuse(code, 2, "Unknown denomination");
                }
                for (int i = 0; i < values.length; i++) {
                    if (code.equals("27")) {
                        asked.get(i).low = values[i];
                    } else {
                        asked.get(i).max = values[i];
                    }
                }
                return ok(code);
            }
            case "21":
            case "36": {
                asked = list(f[2]);
                if (!f[1].equals(CC) || asked == null) {
                    return refuse(code, 3, "Unknown currency or denomination");
                }
                if (code.equals("21")) {
                    return ok(code, join(asked, d -> d.inhibit));
                }
                int[] values = ints(f[3]);
                for (int i = 0; i < asked.size() && i < values.length; i++) {
                    asked.get(i).inhibit = values[i];
                }
                return ok(code);
            }
            case "79": {
                String values = denomsWhere(d -> true);
                String ccs = all.stream().map(d -> CC).collect(Collectors.joining(","));
                return ok(code, values, join(all, f[2].equals("1") ? d -> d.cashBox : d -> d.level), ccs);
            }
            case "76":
                return f[2].equals("1") ? ok(code, lastIn, CC, lastInDenom) : ok(code, lastIn);
            case "24":
                return ok(code, coinCounter, noteCounter);
            case "26": {
                int which = Integer.parseInt(f[1]);
                if (which != 1) {
                    coinCounter = 0;
                }
                if (which != 0) {
                    noteCounter = 0;
                }
                return ok(code);
            }
            case "16": {
                int cents = brokenCents;
                if (f[1].equals("1")) {
                    brokenCents = 0;
                }
                return ok(code, cents);
            }
            case "38":
                return ok(code, CC);
            case "78":
            case "86":
            case "77":
            case "75":
                if (!f[1].equals(CC)) {
                    return refuse(code, 3, "Unknown currency");
                }
                if (code.equals("78")) {
                    return ok(code, denomsWhere(d -> d.kind == COINS), denomsWhere(d -> d.kind == NOTES));
                }
                if (code.equals("86")) {
                    return ok(code, 2, 1);
                }
                if (code.equals("75")) {
                    change = Integer.parseInt(f[2]);
                    return ok(code);
                }
                return ok(code, change);
            case "72":
                return ok(code, "Hopper,Payout");
            case "74":
                return ok(code, "CU-" + network[7]);
            case "54": {
                int index = Integer.parseInt(f[1]);
                if (index < 0 || index >= firmware.length) {
                    return refuse(code, 4, "Unknown device");
                }
                return index == NOTES ? ok(code, firmware[index], CC) : ok(code, firmware[index]);
            }
            case "55":
            case "56": {
                // A firmware file's first line is "Device|Version|DataSet".
                String[] file;
                try {
                    file = Files.readAllLines(Paths.get(f[1])).get(0).split("\\|");
                } catch (IOException | IndexOutOfBoundsException e) {
                    return refuse(code, 4, "Bad firmware file");
                }
                if (file.length < 3 || code.equals("56") && !file[0].equals(f[2])) {
                    return refuse(code, 4, "Bad firmware file");
                }
                if (code.equals("55")) {
                    return ok(code, file[0], file[1], file[2]);
                }
                firmware[file[0].equals("Hopper") ? COINS : NOTES] = file[1];
                return ok(code);
            }
            case "82":
                return ok(code, (Object[]) network);
            case "83":
                System.arraycopy(f, 1, network, 0, network.length);
                return ok(code);
            default:
                return ok(code);
        }
    }

    /** The denominations that match, as a list such as "5,10". */
    private String denomsWhere(Predicate<Denom> match) {
        return denoms.entrySet().stream().filter(e -> match.test(e.getValue())).map(e -> String.valueOf(e.getKey()))
                .collect(Collectors.joining(","));
    }
}
