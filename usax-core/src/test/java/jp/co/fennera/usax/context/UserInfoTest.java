/*
 * Checks the per-thread user record. After the context is cleared, a guest comes back. Group rows
 * spanning two corporates are then loaded, a corporate and a current group are chosen, and group
 * and plain authority checks are run. The order of steps matters, because the corporate and group
 * set earlier decide what the later lookups return.
 */
package jp.co.fennera.usax.context;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 会社・所属・権限の判定
 */
class UserInfoTest {

	/**
	 * Builds one group-authority row with the upper-case keys the user record reads. The corporate
	 * name is derived from the code, so "C1" gives "C1 Ltd.".
	 */
	private static Map<String, Object> group(String corp, String branch, String group, String auth) {
		Map<String, Object> ret = new HashMap<>();
		ret.put("CORPORATE_CODE", corp);
		ret.put("CORPORATE_NAME", corp + " Ltd.");
		ret.put("BRANCH_CODE", branch);
		ret.put("GROUP_CODE", group);
		ret.put("GROUP_AUTH", auth);
		return ret;
	}

	@Test
	void corporateGroupAndAuthority() {
		// Clearing first makes getUserInfo start from a fresh guest instead of a user left by
		// another test on the same thread.
		UserContext.get().clear();
		UserInfo user = UserInfo.getUserInfo();
		// Repeated calls on one thread return the same object, so changes made through user stay
		// visible to later lookups.
		assertSame(user, UserInfo.getUserInfo());
		assertTrue(user.isGuest());
		assertTrue(user.hasAuthority("guest"));

		// two corporates: none is chosen until one is set
		user.setUserCode("U1");
		user.setUserGroupAuthority(List.of(group("C1", "B1", "SALES", "MGR"), group("C1", "B2", "DEV", "STAFF"), group("C2", "B9", "ACC", "MGR")));
		// With rows for both C1 and C2, the code reads "unknown" rather than the first row's
		// corporate, and the current-group getter throws instead of returning null.
		assertEquals("unknown", user.getCorporateCode());
		assertThrows(IllegalStateException.class, user::getCurrentGroupAuthority);
		user.setCorporateCode("C1");
		// Choosing C1 makes its first listed group current: SALES, in branch B1.
		assertEquals("SALES", user.getGroupCode());
		user.setCurrentGroupAuthority("DEV");
		// Switching the current group to DEV also moves the branch to that row's B2.
		assertEquals("B2", user.getBranchCode());

		// group[:authority] within the current corporate, or corporate:branch:group:authority
		assertTrue(user.hasGroupAuthority("sales:mgr"));
		// an empty authority matches like the group alone
		assertTrue(user.hasGroupAuthority("sales:"));
		// False on both counts: within C1 the user holds DEV as STAFF, not MGR, and ACC belongs to
		// C2, not the current corporate.
		assertFalse(user.hasGroupAuthority("dev:mgr, acc"));
		// The four-part form names its own corporate, so it reaches C2's ACC row; "*" stands for
		// any branch.
		assertTrue(user.hasGroupAuthority("c2:*:acc:mgr"));
		assertThrows(UnsupportedOperationException.class, () -> user.hasGroupAuthority("a:b:c"));

		// authorities of the current corporate, plus "*" ones
		Map<String, Object> auth = new HashMap<>();
		auth.put("CORPORATE_CODE", "C2");
		auth.put("AUTH_CODE", "ADMIN");
		user.setUserAuthority(List.of(auth));
		// Before signin neither code in the comma list matches; after signin the same check
		// passes.
		assertFalse(user.hasAuthority("admin,public"));
		user.signin();
		assertTrue(user.hasAuthority("admin,public"));
		// The two-argument form names the corporate, so C2's ADMIN is found even though C1 is
		// current, and the code is matched ignoring case.
		assertTrue(user.hasAuthority("C2", "Admin"));
		// Clears again so the signed-in user does not carry into later tests on this thread.
		UserContext.get().clear();
	}
}
