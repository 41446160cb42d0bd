package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import thunderheadeng.gui.Application;
import thunderheadeng.io.FilenameManager;

/** Represents an avatar included in the resources of the installation. */
public class ResourceAvatar implements IAvatar, Serializable
{
	static final long serialVersionUID = 1L;

	/** A blank image used when the preview can't be rendered. */
	public static Image EMPTY_PREVIEW_IMAGE = new BufferedImage(100, 200,
	        BufferedImage.TYPE_INT_ARGB);

	/** The directory for searching for installed avatars. */
	private static File s_avatarDir = null;

	/**
	 * The path of the avatar relative to installed resources directory.
	 */
	public final String path;

	/** Cached base-name of this avatar (set when first requested). */
	transient private String cachedName;

	/** Derived canonical file of this avatar. */
	transient private File d_canonicalFile;

	private static Map<String, Image> PREVIEW_CACHE =
	        new Hashtable<String, Image>();

	private static String[] AVATAR_EXTENSIONS = { ".bea" };

	//Get the directory for searching for installed avatars.

	@SuppressWarnings("unchecked")
	public synchronized static File getAvatarDir() {
		// The result is computed once and kept for the life of the class. Later changes to the
		// resource paths are not picked up.
		if (s_avatarDir == null)
		{
			String allInstallDir = Application.getApp().getInstallDir();


			FileSystem fileSystem = FileSystems.getDefault();

			// With "**" the glob matches across directory separators, so a .bea file at any depth
			// counts.
			PathMatcher matcher = fileSystem.getPathMatcher("glob:**.bea");
			// The first resource directory whose models subtree holds any .bea file wins, so the
			// order of getDirs() decides which one is used.
			for (String installDir : (List<String>) (List) Application.getApp().getResourcePaths().getDirs())
			{
				Path belVmobPath = fileSystem.getPath(allInstallDir, installDir, "models");
				
			    try {
					boolean avatarsValid = Files.find(belVmobPath, Integer.MAX_VALUE, (path, basicFileAttributes) -> {
					    return matcher.matches(path);
					}, FileVisitOption.FOLLOW_LINKS).findAny().isPresent();
					
					if (avatarsValid) {
						s_avatarDir = belVmobPath.toAbsolutePath().toFile();
				    	break;
				    }
				}
			    catch (NoSuchFileException e) { /* Do nothing; continue loop */ }
				catch (Throwable e) { e.printStackTrace(); }
			}
			
			// This fallback is used even if the directory does not exist.
			if (s_avatarDir == null) {
			s_avatarDir = new File(
					Application.getApp().getInstallDir(), "lib/models/");
			}
		}
		return s_avatarDir;
	}

	/** Constructor taking just the relative path. */
	public ResourceAvatar(String path)
	{
		//path is relative to avatars directory and use forward slashes (not OS-specific backslashes)
		path = path.replace('\\', '/');

		//remove beginning slash (makes path relative by definition)
		while (path.startsWith("/"))
		{
			path = path.substring(1, path.length());
		}

		this.path = path;
	}

	/**
	 * Override superclass to return true if other ResourceAvatar resolves to
	 * the same canonical file.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equality is by canonical file, so "a/../b/x.bea" and "b/x.bea" are equal. hashCode uses
		// the same file so it stays consistent with this.
		return obj == this
		        || (obj instanceof ResourceAvatar && ((ResourceAvatar) obj)
		                .getCanonicalFile().equals(getCanonicalFile()));
	}

	@Override
	public int hashCode()
	{
		return 0xe342ab ^ getCanonicalFile().hashCode();
	}

	private synchronized File getCanonicalFile()
	{
		if (d_canonicalFile == null)
		{
			File f = new File(getAvatarDir(), path);

			try
			{
				f = f.getCanonicalFile();
			}
			catch (IOException e)
			{
				// On failure the non-canonical file is kept, so equality falls back to plain path
				// form.
				e.printStackTrace();
			}

			d_canonicalFile = f;
		}

		return d_canonicalFile;
	}

	@Override
	public synchronized String getName()
	{
		if (cachedName == null)
		{
			String f = new File(path).getName();
			f = FilenameManager.splitFilename(f)[0];
			cachedName = f;
		}

		return cachedName;
	}

	/**
	 * The name is always derived from path, so this has no effect.
	 */
	@Override
	public void setName(String name)
	{
	}

	@Override
	public Image getPreviewImage()
	{
		return get3dModelPreviewImage(path);
	}

	@Override
	public String toString()
	{
		return String.format("ResourceAvatar: %s", path);
	}

	/**
	 * Get the preview image for a 3d model avatar used in agent profiles.
	 * 
	 * @param path
	 * @return
	 */
	private static Image get3dModelPreviewImage(String path)
	{
		// Keyed by the raw path string and never evicted. A failed load is cached as the blank
		// image and never retried.
		if (!PREVIEW_CACHE.containsKey(path))
		{

			try
			{
				BufferedImage image = ImageIO.read(getPreviewFile(new File(
				        getAvatarDir(), path)));
				// ImageIO.read returns null when no reader handles the file.
				PREVIEW_CACHE.put(path, image != null ? image
				        : EMPTY_PREVIEW_IMAGE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				PREVIEW_CACHE.put(path, EMPTY_PREVIEW_IMAGE);
			}
		}

		return PREVIEW_CACHE.get(path);
	}

	/** Get the preview image file for the given avatar file. */
	private static File getPreviewFile(File avatarFile)
	{
		// Avatars in the same directory share one preview.png.
		return new File(avatarFile.getParentFile(), "preview.png");
	}

	private static ResourceAvatar getValidAvatar(File dir)
	{
		// The expected layout is dir/dir.bea, for example models/man/man.bea.
		String base = new File(dir, dir.getName()).getAbsolutePath();

		File avatarDir = getAvatarDir();

		for (String ext : AVATAR_EXTENSIONS)
		{
			File avatarFile = new File(base + ext);

			// An avatar without a preview.png beside it is skipped.
			if (avatarFile.exists() && getPreviewFile(avatarFile).exists())
			{
				String relPath = FilenameManager.getRelativeFilename(
				        avatarDir, avatarFile, false, true);
				return new ResourceAvatar(relPath);
			}
		}

		return null;
	}

	/**
	 * Return a Collection of valid ResourceAvatar instances from within the
	 * given directory. This should be called with <tt>getAvatarDir()</tt> to
	 * get the list of installed avatars.
	 */
	public static Collection<ResourceAvatar> getValidAvatars(File dir)
	{
		try
		{
			List<File> subdirs = new ArrayList<File>();
			File[] files = dir.listFiles();

			if (files != null)
			{
				for (File f : files)
				{
					// Only the immediate subdirectories are scanned, one level deep.
					if (f.isDirectory())
					{
						subdirs.add(f);
					}
				}
			}

			Collection<ResourceAvatar> avatars = new ArrayList<ResourceAvatar>();

			for (File sub : subdirs)
			{
				ResourceAvatar ra = getValidAvatar(sub);

				if (ra != null)
				{
					avatars.add(ra);
				}
			}

			return avatars;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Any exception discards partial results and returns an empty list.
		return Collections.emptyList();
	}
}
