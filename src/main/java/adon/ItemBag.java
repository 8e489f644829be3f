package adon;

import java.io.Serializable;
import java.util.List;

/**
 * The list of pending ad clicks, sealed into the cache file
 */
public final class ItemBag implements Serializable {
	private static final long serialVersionUID = 1L;

	public List list;

	public ItemBag(List list) {
		this.list = list;
	}
}
