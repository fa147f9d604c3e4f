/*
 * Counts references to images keyed by (type, imageId) in the shared GameScreen.imageRefs vector.
 * retain adds an entry at count 1 or increments an existing one. release decrements a positive
 * count and logs it. An image is dropped only when releaseUnused runs: it nulls the cached image
 * of every entry whose count is at or below zero and removes those entries.
 */
package game.ui;

public final class ImageRef {
	int type = -1;
	int refCount = 0;
	int imageId = -1;

	// 清理引用计数 0 的图片
	static void releaseUnused() {
		int i;
		ImageRef ref;
		ImageRef[] tmpRef = new ImageRef[GameScreen.imageRefs.size()];
		int unusedCount = 0;
		for (i = 0; i < GameScreen.imageRefs.size(); i++) {
			ref = (ImageRef)GameScreen.imageRefs.elementAt(i);
			if (ref.imageId < 0) continue;
			if (ref.refCount <= 0) {
				// Types 1 and 7 share the two-slot buttonImages cache, and types 3 and 8 share
				// actorImages; an entry of any other type is removed without clearing an array.
				switch (ref.type) {
				case 0: // 图标
					UiManager.uiImages[ref.imageId] = null;
					break;
				case 1: // 按钮
				case 7:
					UiManager.buttonImages[ref.imageId][0] = null;
					UiManager.buttonImages[ref.imageId][1] = null;
					break;
				case 2: // 道具
					UiManager.itemImages[ref.imageId][0] = null;
					UiManager.itemImages[ref.imageId][1] = null;
					break;
				case 3: // 演员
				case 8:
					GameScreen.actorImages[ref.imageId] = null;
					break;
				case 4: // Button_Rect
					UiManager.buttonRectImages[ref.imageId] = null;
					break;
				case 5: // ButtonClip
					UiManager.buttonClipImages[ref.imageId] = null;
					break;
				case 6: // ZoomButton
					UiManager.zoomButtonImages[ref.imageId] = null;
					break;
				}
				tmpRef[unusedCount] = ref;
				unusedCount++;
			}
		}
		// 删除引用计数 0 的图片
		for (i = 0; i < unusedCount; i++) GameScreen.imageRefs.removeElement(tmpRef[i]);
		System.gc();
	}

	//　给图片增加引用
	static void retain(int type, int imageId) {
		if (imageId < 0) return;
		ImageRef ref = find(type, imageId);
		if (ref == null) {
			ref = new ImageRef();
			ref.type = type;
			ref.imageId = imageId;
			ref.refCount = 1;
			GameScreen.imageRefs.addElement(ref);
		}
		else ref.refCount++;
	}
	
	// 释放图片引用
	static void release(int type, int id) {
		if (id < 0) return;
		ImageRef ref = find(type, id);
		if (ref != null && ref.refCount > 0) {
			ref.refCount--;
			String[] info = {
				"Icon", "Button", "Item", "Actor ",
				"Button_Rect", "ButtonClip", "ZoomButton",
				"ButtonPoint", "Actor " };
			System.out.println("Release : " + info[ref.type] + "  ImageID = " 
					+ ref.imageId + "  AutoCount = " + ref.refCount);
		}
	}
	
	private static ImageRef find(int type, int id) {
		for (int i = 0; i < GameScreen.imageRefs.size(); i++) {
			ImageRef r = (ImageRef)GameScreen.imageRefs.elementAt(i);
			if (type == r.type && id == r.imageId) return r;
		}
		return null;
	}
}
