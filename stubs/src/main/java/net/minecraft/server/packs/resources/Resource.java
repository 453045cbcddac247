// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One file of the game's resources. */
public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public InputStream open() throws IOException {
        // Read straight from the URL, with no pack or metadata behind it.
        return url.openStream();
    }
}
