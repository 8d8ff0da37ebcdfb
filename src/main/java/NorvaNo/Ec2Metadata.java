package NorvaNo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Reads the instance id of the EC2 instance the driver runs on from the instance metadata service
 * (IMDSv2: a session token first, then the id). Off EC2 the service does not answer within the
 * short timeout (on Linux it is not asked at all when the machine names another maker) and the id
 * is empty; the answer is kept for the life of the process.
 */
final class Ec2Metadata {
    /** The metadata service; the system property NorvaNo.ec2metadata points elsewhere (a stand-in). */
    private static final String ENDPOINT = System.getProperty("NorvaNo.ec2metadata", "http://169.254.169.254");
    /**
     * There is no lock. Threads that arrive first may each fetch, and the last one stores its
     * result. An empty id is cached too, so off EC2 the service is asked only once.
     */
    private static volatile String instanceId;

    private Ec2Metadata() {
    }

    /** The instance id, or an empty string when the driver does not run on EC2. */
    static String getInstanceId() {
        String id = instanceId;
        if (id == null) {
            id = fetch();
            instanceId = id;
        }
        return id;
    }

    /**
     * False when the machine says it is not an EC2 instance (Linux names the maker of its board),
     * so the service is not asked; true when it says it is, or does not say.
     */
    private static boolean mayBeEc2() {
        // With the property set, the vendor files are skipped and the service is always asked.
        if (System.getProperty("NorvaNo.ec2metadata") != null) {
            return true;
        }
        String[] files = {"/sys/devices/virtual/dmi/id/board_vendor", "/sys/devices/virtual/dmi/id/sys_vendor", "/sys/hypervisor/uuid"};
        boolean read = false;
        for (String f : files) {
            try {
                String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(f)), java.nio.charset.StandardCharsets.US_ASCII).trim();
                read = true;
                // Either a vendor text starting with "ec2" in any case, or one containing "Amazon"
                // as written, counts as EC2.
                if (text.toLowerCase().startsWith("ec2") || text.contains("Amazon")) {
                    return true;
                }
            } catch (Exception e) {
                // not readable here
            }
        }
        // This is true only when no file could be read, as off Linux. Files that were read but
        // matched nothing mean the service is not asked.
        return !read;
    }

    private static String fetch() {
        if (!mayBeEc2()) {
            return "";
        }
        try {
            // Each request is bounded by one-second connect and request timeouts, so an unanswered
            // service gives up quickly.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(1)).build();
            // The token lives 60 seconds, which is enough for the one request that follows.
            HttpResponse<String> token = client.send(HttpRequest.newBuilder(URI.create(ENDPOINT + "/latest/api/token"))
                    .timeout(Duration.ofSeconds(1)).header("X-aws-ec2-metadata-token-ttl-seconds", "60")
                    .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            HttpRequest.Builder get = HttpRequest.newBuilder(URI.create(ENDPOINT + "/latest/meta-data/instance-id"))
                    .timeout(Duration.ofSeconds(1)).GET();
            // Without a 200 token the id is still requested, just without the token header. A
            // refused answer gives "".
            if (token.statusCode() == 200) {
                get.header("X-aws-ec2-metadata-token", token.body().trim());
            }
            HttpResponse<String> response = client.send(get.build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body().trim() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
