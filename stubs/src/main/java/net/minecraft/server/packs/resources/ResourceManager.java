// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds a resource "ns:path" as the class-path file "<root>/ns/path" (root "assets" or "data"). */
public class ResourceManager {
    private final String root;

    public ResourceManager(String root) {
        this.root = root;
    }

    public Optional<Resource> getResource(ResourceLocation id) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ResourceManager.class.getClassLoader();
        // One class-path file is looked up; there are no packs, so none can override another.
        URL url = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    /** The resource's content; a missing one throws FileNotFoundException. */
    public InputStream open(ResourceLocation id) throws IOException {
        Optional<Resource> resource = getResource(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        return resource.get().open();
    }
}
