// Stand-in for the engine's runtime: the image bank, images by handle.
package Banks;

import java.util.HashMap;
import java.util.Map;

public class CImageBank
{
	public final Map<Short, CImage> images = new HashMap<Short, CImage>();

	public CImage getImageFromHandle(short handle)
	{
		return images.get(handle);
	}
}
