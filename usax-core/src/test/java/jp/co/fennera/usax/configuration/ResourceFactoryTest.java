package jp.co.fennera.usax.configuration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.LicenseManager;

/**
 * 設定(ロケールによる代替)とメッセージ、ライセンス試用期間内での読込み
 */
class ResourceFactoryTest {

	@Test
	void settingsAndMessagesFallBackByLocale() {
		// common_ja_JP.properties exists; for fr_FR no file matches, so /common is used
		ResourceIF ja = ResourceFactory.get("ja", "JP");
		// No fr_FR file exists, so this one is read from /common.
		ResourceIF fr = ResourceFactory.get("fr", "FR");
		assertEquals("/res", ja.get("settings.directory.resource"));
		// Only the ja_JP file is read: a key that exists in /common alone is missing here.
		assertFalse(ja.hasKey("logger.class"));
		assertTrue(fr.hasKey("logger.class"));
		// Resources are cached per locale and come back as the same instance.
		assertSame(fr, ResourceFactory.get("fr", "FR"));

		// messages come from the settings directory: message_ja for ja_JP, message for fr_FR
		assertEquals("名前は必須です", MessageResourceFactory.get(null, "ja", "JP").get("MSG0001", new String[] {"名前"}));
		assertEquals("Value name is required", MessageResourceFactory.get(null, "fr", "FR").get("MSG0001", new String[] {"name"}));
		// A key with no message comes back as the key itself, and null arguments are accepted.
		assertEquals("NO{0}", MessageResourceFactory.get(null, "fr", "FR").get("NO{0}", null));

		// every load ran the licence check: a fresh universal.ini in the working directory, no stored code
		assertTrue(new File("universal.ini").exists());
		assertNull(LicenseManager.getLicenseCode());
	}
}
