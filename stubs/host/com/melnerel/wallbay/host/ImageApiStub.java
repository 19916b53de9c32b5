/*
 * Stand-in for the Pixabay image API, which can't be reached here. It serves, on 127.0.0.1,
 * GET /api/ as the app calls it, computing each answer from the images listed in
 * stubs/api/images.tsv, and GET /images/<id>.jpg, a JPEG of each image's size made at start.
 * Run it alone with: java stubs/host/com/melnerel/wallbay/host/ImageApiStub.java 8090
 * and point the app's "ApiUrl" setting at http://127.0.0.1:8090/api/?
 */
package com.melnerel.wallbay.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ImageApiStub {

    static final class Image {
        int id, width, height, views;
        String user, date;
        boolean editorsChoice, safe;
        List<String> tags;
    }

    private final ServerSocket server;
    private final List<Image> images = new ArrayList<>();
    private final Map<Integer, byte[]> jpegs = new HashMap<>();

    public ImageApiStub(int port, Path data) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split("\t");
            Image image = new Image();
            image.id = Integer.parseInt(f[0]);
            image.user = f[1];
            image.width = Integer.parseInt(f[2]);
            image.height = Integer.parseInt(f[3]);
            image.views = Integer.parseInt(f[4]);
            image.date = f[5];
            image.editorsChoice = f[6].equals("1");
            image.safe = f[7].equals("1");
            image.tags = Arrays.asList(f[8].toLowerCase(Locale.ROOT).split(","));
            images.add(image);
            jpegs.put(image.id, jpeg(image));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException ignored) {
                }
            }
        }, "image-api-stub");
        accept.setDaemon(true);
        accept.start();
    }

    /** One request a connection; the request line is read as UTF-8, as a phone sends it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            }
            String target = request.length > 1 ? request[1] : "/";
            int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            String query = mark < 0 ? "" : target.substring(mark + 1);
            OutputStream out = s.getOutputStream();
            if (path.startsWith("/api/")) {
                api(query, out);
            } else if (path.startsWith("/images/")) {
                image(path.substring("/images/".length()), out);
            } else {
                send(out, 404, "text/plain", "[ERROR 404] Not found.".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
    }

    /** Starts the stand-in on a free port, with the data file of this checkout. */
    public static ImageApiStub start() throws IOException {
        return new ImageApiStub(0, Paths.get("stubs/api/images.tsv"));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/api/images.tsv");
        ImageApiStub stub = new ImageApiStub(port, data);
        System.out.println("Image API stand-in at " + stub.apiUrl());
        Thread.currentThread().join();
    }

    /** The value for the app's "ApiUrl" setting. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/api/?";
    }

    public void stop() throws IOException {
        server.close();
    }

    private static byte[] jpeg(Image image) throws IOException {
        BufferedImage picture = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(Color.getHSBColor((image.id * 0.618f) % 1f, 0.5f, 0.8f));
        g.fillRect(0, 0, image.width, image.height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    /** Percent-encoded or not, '+' for a space; a part with no '=' names nothing. */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void api(String rawQuery, OutputStream out) throws IOException {
        Map<String, String> p = query(rawQuery);
        String key = p.getOrDefault("key", "");
        String order = p.getOrDefault("order", "popular");
        String orientation = p.getOrDefault("orientation", "all");
        int page, perPage;
        try {
            page = Integer.parseInt(p.getOrDefault("page", "1"));
            perPage = Integer.parseInt(p.getOrDefault("per_page", "20"));
        } catch (NumberFormatException e) {
            send(out, 400, "text/plain", "[ERROR 400] Invalid or missing API parameter.");
            return;
        }
        // Any non-empty key is accepted in this stub, unlike Pixabay, which answers a key it does
        // not know with a 400 error.
        if (key.isEmpty()) {
            send(out, 400, "text/plain", "[ERROR 400] \"key\" is a required parameter.");
            return;
        }
        if (!order.equals("popular") && !order.equals("latest")
                || !Arrays.asList("all", "horizontal", "vertical").contains(orientation)
                || perPage < 3 || perPage > 200 || page < 1) {
            send(out, 400, "text/plain", "[ERROR 400] Invalid or missing API parameter.");
            return;
        }
        List<String> words = Arrays.stream(p.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[\\s+,]+"))
                .filter(w -> !w.isEmpty()).collect(Collectors.toList());
        boolean safe = Boolean.parseBoolean(p.get("safesearch"));
        boolean editors = Boolean.parseBoolean(p.get("editors_choice"));

        List<Image> hits = images.stream()
                .filter(i -> i.tags.containsAll(words))
                .filter(i -> !safe || i.safe)
                .filter(i -> !editors || i.editorsChoice)
                .filter(i -> orientation.equals("all")
                        || orientation.equals("horizontal") == (i.width > i.height) && i.width != i.height)
                .sorted(order.equals("latest")
                        ? Comparator.comparing((Image i) -> i.date).reversed()
                        : Comparator.comparingInt((Image i) -> i.views).reversed())
                .collect(Collectors.toList());
        int from = (page - 1) * perPage;
        if (page > 1 && from >= hits.size()) {
            send(out, 400, "text/plain", "[ERROR 400] \"page\" is out of valid range.");
            return;
        }
        String host = "http://127.0.0.1:" + server.getLocalPort();
        // totalHits always equals total in this stub, unlike Pixabay, which caps totalHits at 500
        // for a query, so paging here can go past where Pixabay stops.
        StringBuilder json = new StringBuilder("{\"total\":").append(hits.size())
                .append(",\"totalHits\":").append(hits.size()).append(",\"hits\":[");
        for (Image i : hits.subList(from, Math.min(hits.size(), from + perPage))) {
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            // Each hit carries only these fields in this stub. Pixabay also sends others, such as
            // previewURL, webformatURL and likes, so code reading them gets nothing here.
            json.append("{\"id\":").append(i.id)
                    .append(",\"pageURL\":\"").append(host).append("/photos/").append(i.id).append("/\"")
                    .append(",\"tags\":\"").append(String.join(", ", i.tags)).append('"')
                    .append(",\"largeImageURL\":\"").append(host).append("/images/").append(i.id).append(".jpg\"")
                    .append(",\"imageWidth\":").append(i.width)
                    .append(",\"imageHeight\":").append(i.height)
                    .append(",\"views\":").append(i.views)
                    .append(",\"user\":\"").append(i.user).append("\"}");
        }
        send(out, 200, "application/json", json.append("]}").toString());
    }

    private void image(String name, OutputStream out) throws IOException {
        byte[] body = null;
        try {
            body = jpegs.get(Integer.parseInt(name.replace(".jpg", "")));
        } catch (NumberFormatException ignored) {
        }
        if (body == null) {
            send(out, 404, "text/plain", "[ERROR 404] Not found.".getBytes(StandardCharsets.UTF_8));
        } else {
            send(out, 200, "image/jpeg", body);
        }
    }

    private static void send(OutputStream out, int status, String type, String text) throws IOException {
        send(out, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 400 ? " Bad Request" : " Not Found")
                + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
