package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for OpenWeatherMap's current weather service, not part of the app. It answers
 * GET /data/2.5/weather?lat=..&lon=..&APPID=.. with the observation of the nearest station in
 * stubs/data/weather_stations.csv, dated now, with that day's sunrise and sunset worked out for
 * the given coordinates; and GET /img/w/&lt;icon&gt;.png with a placeholder image. A latitude or
 * longitude out of range gets an error body (cod 400 with a message), sent with HTTP 200 so that
 * the client reads it.
 */
public final class WeatherStub {

    public static final String URL_PROPERTY = "islamiccalendar.weather.url";
    public static final String IMG_URL_PROPERTY = "islamiccalendar.weather.img.url";

    private static List<String[]> stations;

    private WeatherStub() {
    }

    /**
     * Starts the service once per JVM and points the app's weather settings at it.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty(URL_PROPERTY) == null) {
            stations = readStations();
            String base = StubHttpServer.start(new StubHttpServer.Handler() {
                @Override
                public StubHttpServer.Response handle(String path, Map<String, String> query) throws IOException {
                    if (path.equals("/data/2.5/weather")) {
                        return StubHttpServer.Response.json(weather(query.get("lat"), query.get("lon"), System.currentTimeMillis() / 1000));
                    }
                    if (path.startsWith("/img/w/") && path.endsWith(".png")) {
                        return new StubHttpServer.Response("image/png", icon(path.endsWith("d.png")));
                    }
                    return null;
                }
            });
            System.setProperty(URL_PROPERTY, base + "/data/2.5/weather?");
            System.setProperty(IMG_URL_PROPERTY, base + "/img/w/");
        }
    }

    private static List<String[]> readStations() throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                WeatherStub.class.getResourceAsStream("/stubs/weather_stations.csv"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                list.add(line.split(","));
            }
        }
        reader.close();
        return list;
    }

    static String weather(String latText, String lonText, long now) {
        double lat, lon;
        try {
            lat = Double.parseDouble(latText);
            lon = Double.parseDouble(lonText);
        } catch (RuntimeException e) {
            return "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        if (lat < -90 || lat > 90) {
            return "{\"cod\":\"400\",\"message\":\"wrong latitude\"}";
        }
        if (lon < -180 || lon > 180) {
            return "{\"cod\":\"400\",\"message\":\"wrong longitude\"}";
        }
        String[] s = null;
        double nearest = Double.MAX_VALUE;
        for (String[] station : stations) {
            double km = Geo.distanceKm(lat, lon, Double.parseDouble(station[2]), Double.parseDouble(station[3]));
            if (km < nearest) {
                nearest = km;
                s = station;
            }
        }
        long[] sun = sunriseSunset(lat, lon, now);
        String icon = s[13] + (now >= sun[0] && now < sun[1] ? "d" : "n");
        return String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                        + "\"weather\":[{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"base\":\"stations\",\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s,\"pressure\":%s,\"humidity\":%s},"
                        + "\"wind\":{\"speed\":%s,\"deg\":%s},\"clouds\":{\"all\":%s},\"dt\":%d,"
                        + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"id\":%d,\"name\":\"%s\",\"cod\":200}",
                lonText, latText, s[10], s[11], s[12], icon, s[4], s[4], s[4], s[6], s[5], s[7], s[8], s[9], now,
                s[1], sun[0], sun[1], stations.indexOf(s) + 1, s[0]);
    }

    /**
     * Sunrise and sunset (epoch seconds) of the UTC day holding now, by the sunrise equation; in
     * polar night both are the solar noon, in midnight sun they are twelve hours either side of it.
     */
    static long[] sunriseSunset(double lat, double lon, long now) {
        double n = Math.floor(now / 86400.0 + 2440587.5 - 2451545.0 + 0.5) + 0.0008;
        double meanNoon = n - lon / 360;
        double m = (357.5291 + 0.98560028 * meanNoon) % 360;
        double c = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m);
        double lambda = (m + c + 180 + 102.9372) % 360;
        double transit = 2451545.0 + meanNoon + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda);
        double sinDecl = sin(lambda) * sin(23.44);
        double cosDecl = Math.cos(Math.asin(sinDecl));
        double cosHour = (sin(-0.833) - sin(lat) * sinDecl) / (Math.cos(Math.toRadians(lat)) * cosDecl);
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour))));
        return new long[] { toEpoch(transit - hourAngle / 360), toEpoch(transit + hourAngle / 360) };
    }

    private static long toEpoch(double julianDay) {
        return Math.round((julianDay - 2440587.5) * 86400);
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    /** A placeholder icon: a yellow disc by day, a blue one by night. */
    private static byte[] icon(boolean day) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(day ? new Color(0xFFC107) : new Color(0x1565C0));
        g.fillOval(5, 5, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
