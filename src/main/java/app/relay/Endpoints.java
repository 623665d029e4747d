/*
 * Holds one shared array of endpoints that mixes full https URLs, one of them a query prefix
 * ending in "device=", with bare host names.
 */
package app.relay;

// Catalog of the application's endpoints and hosts.
public abstract class Endpoints {
    public static final String[] urls = {
            "https://alpha.example/live/update.json",
            "https://beta.example/live/update.json",
            "alpha.example",
            "beta.example",
            "https://alpha.example/cinema/update.json",
            "https://gamma.example/diagnostics/report",
            "https://gamma.example/device-activation",
            "https://gamma.example/activate?device=",
            "https://gamma.example",
            "gamma.example",
            "https://gamma.example",
            "gamma.example",
            "https://gamma.example/live-metadata",
            "https://gamma.example/playback/native-profile",
            "https://gamma.example",
            "gamma.example",
            "delta.example"
    };
}
