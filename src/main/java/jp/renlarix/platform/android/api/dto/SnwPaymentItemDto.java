/*
 * Holds one purchase item's name, price, description, quantity, image URL and product ID, filled
 * through setters and turned by convertIntoMap into the key-value form a transaction request uses.
 */
package jp.renlarix.platform.android.api.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 購入アイテム。
 */
public class SnwPaymentItemDto {

	private String name;
	private int price;
	private String description;
	private int quantity;
	private String imageUrl;
	private String productId;

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * 取引作成リクエスト用に、項目を SnwUtils.jsonToItems と同じキー名の Map にする。
	 */
	public Map<String, Object> convertIntoMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("price", price);
		map.put("description", description);
		map.put("quantity", quantity);
		// Name and description are put even when null, and price and quantity are put as boxed
		// ints, so an item never given them reports 0; imageUrl and productId are left out of the
		// map entirely while null.
		if (imageUrl != null) {
			map.put("imageUrl", imageUrl);
		}
		if (productId != null) {
			map.put("productId", productId);
		}
		return map;
	}
}
