/*
 * Holds an access token, its type, its lifetime and a refresh token, all fixed by the constructor;
 * expiresIn has no getter, so callers can read back only the three strings.
 */
package jp.renlarix.platform.android.common;

/**
 * get_access_token API で取得したアクセストークン。
 */
public class SnwAccessToken {

	private String accessToken;
	private String tokenType;
	private int expiresIn;
	private String refreshToken;

	public SnwAccessToken(String accessToken, String tokenType, int expiresIn, String refreshToken)
	{
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.expiresIn = expiresIn;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
