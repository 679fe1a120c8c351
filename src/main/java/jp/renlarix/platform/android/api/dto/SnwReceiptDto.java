/*
 * Plain holder for a store purchase's product ID, package name and token, each read and written
 * through its own getter and setter with no checks, so unset fields stay null.
 */
package jp.renlarix.platform.android.api.dto;

/**
 * ストア購入のレシート (商品ID、パッケージ名、購入トークン)。
 */
public class SnwReceiptDto {

	private String productId;
	private String packageName;
	private String token;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
