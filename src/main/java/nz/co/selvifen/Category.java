package nz.co.selvifen;

import java.util.ArrayList;

import nz.co.selvifen.util.LogSelviFen;

/**
 * A node of the category tree that DataManager rebuilds from the cat table; the root is id 0.
 */
public class Category {
	private static final String TAG = Category.class.getName();

	public int _id;
	public String name;
	private int iconId;
	private int parentId;
	private ArrayList<Category> children = new ArrayList<Category>();

	public Category(int id, int iconId, String name, int parentId) {
		this._id = id;
		this.iconId = iconId;
		this.name = name;
		this.parentId = parentId;
	}

	/**
	 * The node with this id in this subtree (this node included), or null.
	 */
	public Category get(int id) {
		if (_id == id) {
			return this;
		}
		for (Category child : children) {
			Category found = child.get(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Adds child under the node parentId of this subtree. False when that node is not there.
	 */
	public boolean addChild(int parentId, Category child) {
		Category parent = get(parentId);
		if (parent == null) {
			return false;
		}
		parent.children.add(child);
		return true;
	}

	/**
	 * Logs the subtree, one node a line, children indented under their parent.
	 */
	public void print(String indent) {
		LogSelviFen.d(TAG, indent + _id + " " + name + " (icon " + iconId + ", parent " + parentId + ")");
		for (Category child : children) {
			child.print(indent + "  ");
		}
	}

	/**
	 * Appends to acc the node categoryId and every category below it, the node first, so that a
	 * filter on the list takes in the category and its sub-categories. Returns acc, or null when
	 * categoryId is not in this tree.
	 */
	public ArrayList<Category> getListLastChildrenFrom(ArrayList<Category> acc, long categoryId) {
		Category node = get((int) categoryId);
		if (node == null) {
			return null;
		}
		node.addSubtree(acc);
		return acc;
	}

	private void addSubtree(ArrayList<Category> acc) {
		acc.add(this);
		for (Category child : children) {
			child.addSubtree(acc);
		}
	}
}
