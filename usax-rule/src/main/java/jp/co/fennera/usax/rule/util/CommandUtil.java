/*
 * Resolves rule reference strings against data beans, parameter and response maps, attribute and
 * message resources, user info and date expressions, and expands {…} command markers embedded in
 * text. Paths use one leading '#' per step up to a parent bean and '$' to separate nested
 * segments; getCurrentList, getCurrentBean and getBaseBean walk them, and getKey reduces such a
 * path to its final key. getVal picks a source by the lowercased @-prefix, sending @parameter: and
 * @response: into the map walker and date expressions into dateFunction. conversionCommandText
 * runs seven fixed replacement passes over one StringBuilder, attributes first and literal @val:
 * values last. The class holds no state; user info and the resource factories are read on each
 * call.
 */
package jp.co.fennera.usax.rule.util;

import java.sql.Date;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.configuration.MessageResourceFactory;
import jp.co.fennera.usax.configuration.MessageResourceIF;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeFactory;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeIF;

/**
 * コマンド関連のUtility
 * 
 */
public class CommandUtil {
	/** 親Beanの参照識別子 */
	public static final String COMMAND_REF_PARENT = "#";

	/** コマンドの識別子 */
	public static final String COMMAND_PREFIX = "@";

	/** コマンドに関するprefix */
	public static final String COMMAND_REF_ATTRIBUTE = COMMAND_PREFIX + "attribute:";
	/** コマンドに関するprefix */
	public static final String COMMAND_REF_MESSAGE = COMMAND_PREFIX + "message:";
	/** コマンドに関するprefix */
	public static final String COMMAND_REF_PARAMETER = COMMAND_PREFIX + "parameter:";
	/** コマンドに関するprefix */
	public static final String COMMAND_REF_RESPONSE = COMMAND_PREFIX + "response:";
	/** コマンドに関するprefix */
	public static final String COMMAND_REF_RESOURCE = COMMAND_PREFIX + "resource:";
	/** コマンドに関するprefix */
	public static final String COMMAND_REF_CONTEXT = COMMAND_PREFIX + "context:";
	/** コマンドに関するprefix */
	public static final String COMMAND_REF_VAL = COMMAND_PREFIX + "val:";

	/** リストの行indexコマンド */
	public static final String ROW_INDEX = COMMAND_PREFIX + "rowindex";
	/** グローバルコンテナの参照コマンド */
	public static final String GLOBAL_CONTAINER = COMMAND_PREFIX + "globalcontainer";

	/**
	 * 繰り返し処理を行うリストを類推します
	 * 
	 * @param pmBean
	 *            カレントBean
	 * @param pmCode
	 *            参照キー
	 * @return 繰り返し処理を行うリスト
	 * @exception RuleException
	 */
	public static ListBeanIF getCurrentList(DataBeanIF pmBean, String pmCode) throws RuleException {
		// An empty code names no list, so it is rejected here, unlike getCurrentBean and
		// getBaseBean, which return the bean itself for an empty code.
		if (pmCode == null || pmCode.length() == 0)
			throw new RuleException("[実装の問題]指定のBeanはListではありません - " + pmCode);
		// A null bean yields null rather than an exception, so callers must handle a missing list.
		if (pmBean == null)
			return null;

		// Each leading '#' climbs one parent, and the recursion strips one character per level, so
		// "##rows" asks the grandparent for sub-list "rows". Only SubBeanIF instances know their
		// parent, hence the type check.
		if (pmCode.startsWith(COMMAND_REF_PARENT)) {
			if (!(pmBean instanceof DataBeanIF.SubBeanIF))
				throw new RuleException("[実装の問題]サブBeanでないBeanにおいて修飾子[#]は使用できません。 - " + pmCode + COMMAND_PREFIX + pmBean.getClass().getName());
			DataBeanIF bean = ((DataBeanIF.SubBeanIF) pmBean).getParentBean();
			if (bean == null)
				throw new RuleException("[実装の問題]サブBeanに親Beanがセットされていません - " + pmCode);
			return getCurrentList(bean, pmCode.substring(1));
		}

		// Once every '#' is consumed, the rest of the code is looked up as a sub-list of the bean
		// reached.
		return pmBean.getSubList(pmCode);
	}

	/**
	 * カレントのBeanを類推します
	 * 
	 * @param pmBean
	 *            カレントBean
	 * @param pmCode
	 *            参照キー
	 * @return 参照キーに該当するBean
	 * @exception RuleException
	 */
	public static DataBeanIF getCurrentBean(DataBeanIF pmBean, String pmCode) throws RuleException {
		// An empty code means the current bean itself.
		if (pmCode == null || pmCode.length() == 0)
			return pmBean;
		if (pmBean == null)
			return null;
		// Same parent walk as getCurrentList: "#detail" resolves sub-bean "detail" of the parent,
		// and a bean that is not a SubBeanIF, or has no parent set, fails.
		if (pmCode.startsWith(COMMAND_REF_PARENT)) {
			if (!(pmBean instanceof DataBeanIF.SubBeanIF))
				throw new RuleException("[実装の問題]サブBeanでないBeanにおいて修飾子[#]は使用できません - " + pmCode + COMMAND_PREFIX + pmBean.getClass().getName());
			DataBeanIF bean = ((DataBeanIF.SubBeanIF) pmBean).getParentBean();
			if (bean == null)
				throw new RuleException("[実装の問題]サブBeanに親Beanがセットされていません - " + pmCode);

			return getCurrentBean(bean, pmCode.substring(1));
		}
		return pmBean.getSubBean(pmCode);
	}

	/**
	 * カレントのパスからデータ参照元がBaseのサブBeanを類推します <br>
	 * 
	 * @param pmBean
	 *            基点となるDataBean
	 * @param pmCode
	 *            パス文字列
	 * @return データ参照元となるSubBean, 存在しない場合はnull
	 * @exception RuleException
	 */
	public static DataBeanIF getBaseBean(DataBeanIF pmBean, String pmCode) throws RuleException {
		if (pmCode == null || pmCode.length() == 0)
			return pmBean;
		if (pmBean == null)
			return null;
		if (pmCode.startsWith(COMMAND_REF_PARENT)) {
			if (!(pmBean instanceof DataBeanIF.SubBeanIF))
				throw new RuleException("[実装の問題]サブBeanでないBeanにおいて修飾子[#]は使用できません - " + pmCode + "@" + pmBean.getClass().getName());
			DataBeanIF bean = ((DataBeanIF.SubBeanIF) pmBean).getParentBean();
			if (bean == null)
				throw new RuleException("[実装の問題]サブBeanに親Beanがセットされていません - " + pmCode);

			return getBaseBean(bean, pmCode.substring(1));
		}

		//キーの参照に展開が必要な場合
		if (pmCode.contains("$")) {
			String[] addr = KeyUtil.parseKeys(pmCode);

			Object tmp = pmBean;
			// Every segment except the last is walked, and the last is the key the caller reads
			// from the returned bean; for segments [a, 2, name] the walk goes bean.a, then row 2
			// of that list, and that row must be a DataBeanIF.
			for (int i = 0; i < (addr.length - 1); i++) {
				if (tmp instanceof DataBeanIF) {
					// A missing key on the path yields null, not an error.
					if (!((DataBeanIF) tmp).hasKey(addr[i]))
						return null;
					tmp = ((DataBeanIF) tmp).getObject(addr[i]);
				} else if (tmp instanceof ListBeanIF) {
					try {
						// Inside a list the segment must be a row index, and an index at or beyond
						// getSize() yields null. Any exception in this block, including one from
						// get, is reported as a non-numeric index.
						int row = Integer.valueOf(addr[i]);
						if (row < ((ListBeanIF) tmp).getSize())
							tmp = ((ListBeanIF) tmp).get(row);
						else
							return null;
					} catch (Exception wr) {
						throw new RuleException("[実装の問題]データ参照キーが正しくありません(ListBeanに対して数値(行Index)以外が指定されています)- " + pmCode + "@" + pmBean.getClass().getName());
					}
				} else {
					throw new RuleException("[実装の問題]データ参照キーが正しくありません(SubBean/ListBean以外の値は展開できません) - " + pmCode + "@" + pmBean.getClass().getName());
				}
			}

			// The walk must end on a bean, since the caller reads the final segment from it.
			if (!(tmp instanceof DataBeanIF)) {
				throw new RuleException("[実装の問題]データの取得元がSubBeanではありません - " + pmCode + "@" + pmBean.getClass().getName());
			}

			return (DataBeanIF) tmp;
		}

		return pmBean;
	}

	/**
	 * ルールに登録されている状態に応じたキー参照コードを返します
	 * 
	 * @param pmCode
	 *            参照キー
	 * @return キー参照コード
	 */
	public static String getKey(String pmCode) {
		String key = pmCode;
		// Text that isCommandText recognises is returned unchanged, so it can later be resolved
		// through getVal. pmCode must not be null, because the else branch calls methods on it.
		if (isCommandText(key)) {
			return key;
		} else {
			// Removes every leading '#' and then everything up to the last '$', so
			// "##order$items$name" becomes "name"; a code without '$' is kept whole, since
			// lastIndexOf gives -1 and substring(0) follows.
			while (key.startsWith(COMMAND_REF_PARENT))
				key = key.substring(1);
			key = key.substring(key.lastIndexOf("$") + 1);
			return key;
		}
	}

	/**
	 * コマンド又は参照キーから値を取得します
	 * 
	 * @param pmParm
	 *            パラメータ・コンテナ
	 * @param pmRess
	 *            レスポンス・コンテナ
	 * @param pmBean
	 *            カレントBean
	 * @param pmCode
	 *            コマンド又は参照キー
	 * @return pmCodeに紐付く値
	 * @exception RuleException
	 */
	public static Object getVal(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmBean, String pmCode) throws RuleException {
		// Prefixes are matched on a trimmed lowercase copy, while ids are cut from the original
		// pmCode so their case is kept; only the @context: branch passes the lowercased key on.
		String cmd = (pmCode == null) ? null : pmCode.trim().toLowerCase();
		// A null or blank code returns Boolean.FALSE, not null.
		if (cmd == null || cmd.length() == 0)
			return false;

		// Attributeの参照
		if (cmd.startsWith(COMMAND_REF_ATTRIBUTE)) {
			try {
				String id = pmCode.substring(COMMAND_REF_ATTRIBUTE.length());
				AttributeResourceIF attr;
				// Without a bean the default attribute resource from the factory is used.
				if (pmBean == null) {
					attr = AttributeResourceFactory.get();
				} else {
					attr = pmBean.getAttributeResource();
				}

				if (!attr.hasAttribute(id))
					throw new RuleException("[実装の問題]指定のAttributeは存在しません - " + id);
				return attr.getAttribute(id).getName();
			} catch (Exception ex) {
				// This catch also takes the missing-attribute RuleException thrown inside the try,
				// so every failure surfaces as this one message carrying the lowercased command.
				throw new RuleException("@attribute:の実行に失敗 - " + cmd);
			}

		} else if (cmd.startsWith(COMMAND_REF_MESSAGE)) {
			// メッセージリソースの参照
			try {
				String id = pmCode.substring(COMMAND_REF_MESSAGE.length());
				MessageResourceIF msgs = MessageResourceFactory.get();
				if (!msgs.hasKey(id))
					throw new RuleException("[実装の問題]指定のメッセージは存在しません - " + id);
				return msgs.get(id);
			} catch (Exception ex) {
				throw new RuleException("@message:の実行に失敗 - " + pmCode);
			}

		} else if (cmd.startsWith(COMMAND_REF_PARAMETER)) {
			// パラメータの参照
			try {
				// A missing container is signalled inside the try, so it also reaches the caller
				// as a RuleException.
				if (pmParm == null)
					throw new UnsupportedOperationException("[実装の問題]パラメータ・コンテナの指定がないため@parameter:は使用できません");
				// The remainder is handed to the two-argument getVal, which walks it as a path
				// through the container.
				return getVal(pmParm, pmCode.substring(COMMAND_REF_PARAMETER.length()));
			} catch (Exception ex) {
				throw new RuleException("@parameter:の実行に失敗 - " + pmCode);
			}

		} else if (cmd.startsWith(COMMAND_REF_RESPONSE)) {
			// レスポンスの参照
			try {
				if (pmRess == null)
					throw new UnsupportedOperationException("[実装の問題]レスポンス・コンテナの指定がないため@response:は使用できません");
				return getVal(pmRess, pmCode.substring(COMMAND_REF_RESPONSE.length()));
			} catch (Exception ex) {
				throw new RuleException("@response:の実行に失敗 - " + pmCode);
			}

		} else if (cmd.startsWith(COMMAND_REF_RESOURCE)) {
			// リソースの参照
			return (pmBean == null) ? null : pmBean.getObject(pmCode.trim().substring(COMMAND_REF_RESOURCE.length()));
		} else if (cmd.startsWith(COMMAND_REF_CONTEXT)) {
			// ユーザ情報の参照
			return getUserInfoValue(cmd.substring(COMMAND_REF_CONTEXT.length()));

		} else if (cmd.startsWith(COMMAND_REF_VAL)) {
			// 実値
			return pmCode.substring(COMMAND_REF_VAL.length());

		} else if (isDateFunction(cmd)) {
			// 日付関数
			return dateFunction(cmd);

		} else {
			// Anything else is a plain key read straight from the bean, and a missing bean gives
			// null. '#' and '$' are not interpreted here; the code goes to getObject as it is.
			return (pmBean == null) ? null : pmBean.getObject(pmCode);
		}
	}

	/**
	 * 指定のキーより値を取得します
	 * 
	 * @param pmData
	 *            値を展開するMap
	 * @param pmCode
	 *            キー
	 * @return pmCodeに紐付く値
	 * @exception RuleException
	 */
	public static Object getVal(Map<String, Object> pmData, String pmCode) throws RuleException {
		// Each parsed key descends one level from pmData, and the value reached after the last key
		// is returned.
		String[] keys = KeyUtil.parseKeys(pmCode);
		Object ress = pmData;

		for (int i = 0; i < keys.length; i++) {

			// 親Beanの参照(#)は指定不可
			if (keys[i].startsWith("#"))
				throw new RuleException("[実装の問題]パラメータ及びレスポンスの参照において#は指定できません - " + pmCode);

			// 指定のDataがListに含まれない場合(Listのネストではなく指定のデータなし)
			if (ress == null)
				return null;

			// 繰り返し処理用の行Indexを置き換え
			if (ROW_INDEX.equals(keys[i].toLowerCase())) {
				// @rowindex, in any case, is replaced by the highest index in the unbroken run
				// "0","1",… of keys in the top-level pmData, not in the current level. With keys
				// "0","1","2" and "x" the loop stops at 3 and the key becomes "2"; without a "0"
				// key the command is rejected.
				if (pmData.containsKey("0")) {
					int row = 0;
					while (row < pmData.size() && pmData.containsKey(String.valueOf(row))) {
						keys[i] = String.valueOf(row);
						row++;
					}
				} else {
					throw new RuleException("[実装の問題]@RowIndexは繰り返し処理中のみ使用できます - " + pmCode);
				}
			}

			// キーの値が数値ならばListDataから参照
			if (ress instanceof EntitySetIF) {
				// The EntitySet belongs to the container and is left open, so later rows can be
				// read from it.
				try {
					// The set is read forward through a cursor. From this arithmetic row() acts as
					// a 1-based position, so index idx matches row() == idx + 1, and a cursor
					// already past it is an error.
					EntitySetIF list = (EntitySetIF) ress;
					int idx = Integer.parseInt(keys[i]);
					if (idx + 1 < list.row())
						throw new RuleException("[実装の問題]EntitySetのカーソルが指定行よりも進んでいます - " + pmCode);
					ress = null;
					// Example: idx 2 with row() at 1 calls next() twice, reaching row 3, and reads
					// that row. If next() returns false first, ress stays null, and the walk ends
					// with null at the next key or as the result.
					for (int j = list.row() - 1; j < idx; j++) {
						if (!list.next()) {
							break;
						}
					}
					if (idx + 1 == list.row()) {
						ress = list.get();
					}
				} catch (Exception ex) {
					// Every failure here, including the cursor error above and a non-numeric key,
					// is reported with this one message.
					throw new RuleException("[実装の問題]リストデータの参照先がNoでない - " + pmCode);
				}
			} else if (ress instanceof List) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> list = (List<Map<String, Object>>) ress;
				try {
					// An out-of-range index and a non-numeric key both end in the same
					// RuleException.
					int idx = Integer.parseInt(keys[i]);
					ress = list.get(idx);
				} catch (Exception ex) {
					throw new RuleException("[実装の問題]リストデータの参照先がNoでない - " + pmCode);
				}
			} else if (ress instanceof EntityObjectIF) {
				// The type checks run in this order, so an object that matches several of them is
				// handled by the first that fits.
				EntityObjectIF map = (EntityObjectIF) ress;
				try {
					ress = map.getObject(keys[i]);
				} catch (Exception ex) {
					throw new RuleException(ex, "データの取得に失敗しました - " + pmCode);
				}
			} else if (ress instanceof DataBeanIF) {
				DataBeanIF map = (DataBeanIF) ress;
				ress = map.getObject(keys[i]);
			} else if (ress instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) ress;
				ress = map.get(keys[i]);
			} else {
				// A scalar cannot be descended into, so a path that continues past one fails.
				throw new RuleException("[実装の問題]指定のデータは参照できません - " + ress.getClass().getName() + "$" + pmCode);
			}
		}

		return ress;
	}

	/**
	 * 文字列内のコマンドを本来のテキストに変換します
	 * 
	 * @param pmParm
	 *            パラメータ・コンテナ
	 * @param pmRess
	 *            レスポンス・コンテナ
	 * @param pmBean
	 *            Bean
	 * @param pmText
	 *            変換前文字列
	 * @return 変換後文字列
	 * @exception RuleException
	 */
	public static String conversionCommandText(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmBean, String pmText) throws RuleException {
		// Null and empty text are returned unchanged.
		if (pmText == null || pmText.length() == 0)
			return pmText;

		StringBuilder ret = null;
		try {
			// Same attribute source rule as getVal: the bean's resource if there is a bean, else
			// the factory default.
			AttributeResourceIF attr = (pmBean == null) ? AttributeResourceFactory.get() : pmBean.getAttributeResource();
			// The passes run in this order over one buffer, and each searches the output of the
			// earlier ones, so text put in by an earlier pass can be expanded by a later one but
			// not the reverse. Example: "{@parameter:id}-{@val:x}" with id mapped to 42 becomes
			// "42-x"; a missing parameter becomes "NULL".
			ret = CommandUtil.conversionAttributeText(attr, new StringBuilder(pmText), "{", "}");
			ret = CommandUtil.conversionMessageText(MessageResourceFactory.get(), ret, "{", "}");
			ret = CommandUtil.conversionParameterText(pmParm, ret, "{", "}");
			ret = CommandUtil.conversionResponseText(pmRess, ret, "{", "}");
			ret = CommandUtil.conversionResourceText(pmBean, ret, "{", "}");
			ret = conversionUserInfoText(ret, "{", "}");
			ret = conversionValText(ret, "{", "}");
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuleException(ex, "コマンド・テキストの変換に失敗 - " + pmText);
		}

		return ret.toString();
	}

	/**
	 * 文字列内のコマンドを本来のテキストに変換します
	 * 
	 * @param pmBean
	 *            Bean
	 * @param pmText
	 *            変換前文字列
	 * @return 変換後文字列
	 * @exception RuleException
	 */
	public static String conversionCommandText(DataBeanIF pmBean, String pmText) throws RuleException {
		// With no containers, a {@parameter:} or {@response:} command in the text makes the call
		// fail with a RuleException.
		return conversionCommandText(null, null, pmBean, pmText);
	}

	/**
	 * 文字列がコマンドを含む場合、trueを返します。 <br>
	 * (コマンドが含まれているかなどの、結果が展開するまで結果が類推できない場合)
	 * 
	 * @param pmText
	 *            チェック文字列
	 * @return コマンドを含む場合、true
	 */
	public static boolean isCommandText(String pmText) {
		// Matching is on trimmed lowercase text, so "@VAL:x" counts as a command. @message: is not
		// among the prefixes tested, so getKey treats such text as a plain key.
		String tmp = (pmText == null) ? null : pmText.trim().toLowerCase();
		if (tmp == null || tmp.length() == 0)
			return false;

		if (isDateFunction(tmp) || tmp.startsWith(COMMAND_REF_ATTRIBUTE)
				|| tmp.startsWith(COMMAND_REF_PARAMETER) || tmp.startsWith(COMMAND_REF_RESPONSE) || tmp.startsWith(COMMAND_REF_RESOURCE) || tmp.startsWith(COMMAND_REF_CONTEXT)
				|| tmp.startsWith(COMMAND_REF_VAL)) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * 日付を処理する関数である場合、trueを返します。 (パースのための判定)
	 * 
	 * @param pmText
	 *            チェック文字列
	 * @return 日付関数である場合、true
	 */
	private static boolean isDateFunction(String pmText) {
		// Only the function-name prefix is checked here; dateFunction checks the full expression.
		String tmp = (pmText == null) ? null : pmText.trim().toLowerCase();
		if (tmp == null || tmp.length() == 0)
			return false;

		if (tmp.startsWith("getdate(") || tmp.startsWith("getdateofweek(") || tmp.startsWith("getfirstdateofmonth(") || tmp.startsWith("getlastdateofmonth(")
				|| tmp.startsWith("getfirstdateofyear(") || tmp.startsWith("getlastdateofyear(")) {

			return true;
		}

		return false;
	}

	/**
	 * 日時に関する関数を実行します
	 * 
	 */
	private static java.sql.Date dateFunction(String pmText) {
		if (pmText == null || pmText.length() == 0)
			return null;

		// Any failure below, including an unknown function or bad addDate arguments, is rethrown
		// as IllegalStateException, which is unchecked and not a RuleException.
		try {
			UserInfo user = UserInfo.getUserInfo();
			// The date helper is chosen by the current user's language and country.
			DateTimeIF format = DateTimeFactory.get(user.getLanguage(), user.getCountry());

			java.util.Date date = format.setTime(new java.util.Date(), 0, 0, 0, 0);
			// The expression is split on '.': the first part chooses the start date and each later
			// part shifts it. For "getfirstdateofmonth().adddate(0,1,-1)" the first of the month
			// is taken, then y=0, m=1, d=-1 go to addDate.
			String temp[] = pmText.split("\\.");
			/*--------------------*/
			/*--- 開始日の設定 ---*/
			/*--------------------*/
			temp[0] = temp[0].trim().toLowerCase();
			// Labels must match exactly after lowercasing and trimming the outer ends, so inner
			// spaces such as "getdateofweek( 'sun' )" miss every case.
			switch (temp[0]) {
			// getdate() keeps the start date as it is.
			case "getdate()": // date
				break;
			case "getfirstdateofmonth()": // 月初
				date = format.getFirstDateTimeOfMonth(date);
				break;
			case "getlastdateofmonth()": // 月末
				date = format.getLastDateTimeOfMonth(date);
				break;
			case "getfirstdateofyear()": // 年初
				date = format.getFirstDateTimeOfYear(date);
				break;
			case "getlastdateofyear()": // 年末
				date = format.getLastDateTimeOfYear(date);
				break;
			// The plain weekday cases take that weekday from getSelectWeekDate without the month
			// or year bound that toDayOfWeek applies.
			case "getdateofweek('sun')": // 日曜
				date = format.getSelectWeekDate(date, Calendar.SUNDAY);
				break;
			case "getdateofweek('mon')": // 月曜
				date = format.getSelectWeekDate(date, Calendar.MONDAY);
				break;
			case "getdateofweek('tue')": // 火曜
				date = format.getSelectWeekDate(date, Calendar.TUESDAY);
				break;
			case "getdateofweek('wed')": // 水曜
				date = format.getSelectWeekDate(date, Calendar.WEDNESDAY);
				break;
			case "getdateofweek('thu')": // 木曜
				date = format.getSelectWeekDate(date, Calendar.THURSDAY);
				break;
			case "getdateofweek('fri')": // 金曜
				date = format.getSelectWeekDate(date, Calendar.FRIDAY);
				break;
			case "getdateofweek('sat')": // 土曜
				date = format.getSelectWeekDate(date, Calendar.SATURDAY);
				break;
			// Step 1 keeps the result on or after the first day of the month.
			case "getfirstdateofmonth('sun')": // 月初の第一日曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfMonth(date), Calendar.SUNDAY, 1);
				break;
			case "getfirstdateofmonth('mon')": // 月初の第一月曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfMonth(date), Calendar.MONDAY, 1);
				break;
			case "getfirstdateofmonth('tue')": // 月初の第一火曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfMonth(date), Calendar.TUESDAY, 1);
				break;
			case "getfirstdateofmonth('wed')": // 月初の第一水曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfMonth(date), Calendar.WEDNESDAY, 1);
				break;
			case "getfirstdateofmonth('thu')": // 月初の第一木曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfMonth(date), Calendar.THURSDAY, 1);
				break;
			case "getfirstdateofmonth('fri')": // 月初の第一金曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfMonth(date), Calendar.FRIDAY, 1);
				break;
			case "getfirstdateofmonth('sat')": // 月初の第一土曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfMonth(date), Calendar.SATURDAY, 1);
				break;
			// Step -1 keeps the result on or before the last day of the month.
			case "getlastdateofmonth('sun')": // 月末の最終日曜
				date = toDayOfWeek(format, format.getLastDateTimeOfMonth(date), Calendar.SUNDAY, -1);
				break;
			case "getlastdateofmonth('mon')": // 月末の最終月曜
				date = toDayOfWeek(format, format.getLastDateTimeOfMonth(date), Calendar.MONDAY, -1);
				break;
			case "getlastdateofmonth('tue')": // 月末の最終火曜
				date = toDayOfWeek(format, format.getLastDateTimeOfMonth(date), Calendar.TUESDAY, -1);
				break;
			case "getlastdateofmonth('wed')": // 月末の最終水曜
				date = toDayOfWeek(format, format.getLastDateTimeOfMonth(date), Calendar.WEDNESDAY, -1);
				break;
			case "getlastdateofmonth('thu')": // 月末の最終木曜
				date = toDayOfWeek(format, format.getLastDateTimeOfMonth(date), Calendar.THURSDAY, -1);
				break;
			case "getlastdateofmonth('fri')": // 月末の最終金曜
				date = toDayOfWeek(format, format.getLastDateTimeOfMonth(date), Calendar.FRIDAY, -1);
				break;
			case "getlastdateofmonth('sat')": // 月末の最終土曜
				date = toDayOfWeek(format, format.getLastDateTimeOfMonth(date), Calendar.SATURDAY, -1);
				break;
			// The year variants apply the same stepping rule to the first or last day of the year.
			case "getfirstdateofyear('sun')": // 年初の第一日曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfYear(date), Calendar.SUNDAY, 1);
				break;
			case "getfirstdateofyear('mon')": // 年初の第一月曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfYear(date), Calendar.MONDAY, 1);
				break;
			case "getfirstdateofyear('tue')": // 年初の第一火曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfYear(date), Calendar.TUESDAY, 1);
				break;
			case "getfirstdateofyear('wed')": // 年初の第一水曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfYear(date), Calendar.WEDNESDAY, 1);
				break;
			case "getfirstdateofyear('thu')": // 年初の第一木曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfYear(date), Calendar.THURSDAY, 1);
				break;
			case "getfirstdateofyear('fri')": // 年初の第一金曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfYear(date), Calendar.FRIDAY, 1);
				break;
			case "getfirstdateofyear('sat')": // 年初の第一土曜
				date = toDayOfWeek(format, format.getFirstDateTimeOfYear(date), Calendar.SATURDAY, 1);
				break;
			case "getlastdateofyear('sun')": // 年末の最終日曜
				date = toDayOfWeek(format, format.getLastDateTimeOfYear(date), Calendar.SUNDAY, -1);
				break;
			case "getlastdateofyear('mon')": // 年末の最終月曜
				date = toDayOfWeek(format, format.getLastDateTimeOfYear(date), Calendar.MONDAY, -1);
				break;
			case "getlastdateofyear('tue')": // 年末の最終火曜
				date = toDayOfWeek(format, format.getLastDateTimeOfYear(date), Calendar.TUESDAY, -1);
				break;
			case "getlastdateofyear('wed')": // 年末の最終水曜
				date = toDayOfWeek(format, format.getLastDateTimeOfYear(date), Calendar.WEDNESDAY, -1);
				break;
			case "getlastdateofyear('thu')": // 年末の最終木曜
				date = toDayOfWeek(format, format.getLastDateTimeOfYear(date), Calendar.THURSDAY, -1);
				break;
			case "getlastdateofyear('fri')": // 年末の最終金曜
				date = toDayOfWeek(format, format.getLastDateTimeOfYear(date), Calendar.FRIDAY, -1);
				break;
			case "getlastdateofyear('sat')": // 年末の最終土曜
				date = toDayOfWeek(format, format.getLastDateTimeOfYear(date), Calendar.SATURDAY, -1);
				break;
			default:
				// Text that passed isDateFunction but matched no label goes to parseDateTime, and
				// a parse failure ends in the IllegalStateException below.
				date = format.parseDateTime(temp[0]);
			}
			/*--------------------*/
			/*--- 日付加減算処理 ---*/
			/*--------------------*/
			for (int i = 1; i < temp.length; i++) {
				temp[i] = temp[i].trim().toLowerCase();
				int y, m, d;

				// Only adddate(y, m, d) with exactly three integer arguments is accepted; anything
				// else aborts the whole expression.
				if (temp[i].startsWith("adddate(") && temp[i].endsWith(")")) {
					/*--- 日付加減算処理 ---*/
					temp[i] = temp[i].substring("adddate(".length(), temp[i].length() - ")".length());
					String[] ymd = temp[i].split(",");

					if (ymd.length != 3)
						throw new IndexOutOfBoundsException("[実装の問題]日付functionのaddDate(y, m, d)の指定が正しくない - " + pmText);
					y = Integer.parseInt(ymd[0].trim());
					m = Integer.parseInt(ymd[1].trim());
					d = Integer.parseInt(ymd[2].trim());
					// Shifts chain, each applied to the result of the one before.
					date = format.addDate(date, y, m, d);

				} else {
					throw new UnsupportedOperationException("[実装の問題]日付functionではサポートしないコマンドです - " + pmText);
				}
			}

			// Converted to java.sql.Date with the same millisecond value.
			return new java.sql.Date(date.getTime());

		} catch (Exception ex) {
			throw new IllegalStateException("アトリビュート定義のperiod定義が正しくない - " + pmText, ex);
		}
	}

	/**
	 * 月初・年初(pmStep=1)からはその曜日の最初の日、月末・年末(pmStep=-1)からは最後の日を返します
	 */
	private static java.util.Date toDayOfWeek(DateTimeIF pmFormat, java.util.Date pmDate, int pmDayOfWeek, int pmStep) {
		java.util.Date ret = pmFormat.getSelectWeekDate(pmDate, pmDayOfWeek);
		// If the chosen weekday lies on the wrong side of pmDate for the direction, the result
		// moves one week that way. With pmStep 1 and a month starting on a Wednesday, a Monday
		// returned before it compares below, the product is negative, and 7 days are added. With
		// pmStep -1, a date after pmDate moves back 7 days.
		return (ret.compareTo(pmDate) * pmStep < 0) ? pmFormat.addDate(ret, 0, 0, 7 * pmStep) : ret;
	}

	/**
	 * 設定されているユーザ情報を取得します
	 *
	 * @param pmKey
	 *            キー
	 * @return 紐付く値
	 */
	private static Object getUserInfoValue(String pmKey) {
		UserInfo user = UserInfo.getUserInfo();
		// With no user set, the result is null instead of a failure.
		if (user == null)
			return null;
		return user.getCommandValue(pmKey);
	}

	/**
	 * 文字列内のアトリビュートコマンドを置き換えます
	 * 
	 * @param pmAttr
	 *            アトリビュート・リソース
	 * @param pmBuffer
	 *            コマンドを含むテキスト
	 * @return コマンドを置き換えたテキスト
	 */
	private static StringBuilder conversionAttributeText(AttributeResourceIF pmAttr, StringBuilder pmBuffer, String pmTop, String pmEnd) throws USAXException {
		int top, end;
		// Searches for "{@attribute:" case-sensitively, unlike the lowercased matching in getVal,
		// and replaces each match with the attribute name, or "NULL" when the name is null.
		top = pmBuffer.indexOf(pmTop + COMMAND_REF_ATTRIBUTE);
		while (top != -1) {
			// end points just past the first '}' after top, so "{@attribute:code}" gives key
			// "code". If no closing brace exists the loop stops, and the check below fails.
			end = pmBuffer.indexOf(pmEnd, top) + 1;
			if (end == 0)
				break;

			String cmd = pmBuffer.substring(top, end);
			String key = cmd.substring((pmTop + COMMAND_REF_ATTRIBUTE).length(), cmd.length() - 1);
			if (!pmAttr.hasAttribute(key))
				throw new UnsupportedOperationException("[実装の問題]指定されたAttributeは設定されていません - " + cmd);
			Object val = pmAttr.getAttribute(key).getName();
			if (val == null) {
				pmBuffer.replace(top, end, "NULL");
			} else {
				pmBuffer.replace(top, end, val.toString());
			}

			// The search restarts from the buffer start because replace shifts later offsets; a
			// replacement that itself contains the same command is expanded again.
			top = pmBuffer.indexOf(pmTop + COMMAND_REF_ATTRIBUTE);
		}

		// Any bare prefix still left, whether never braced or unclosed, aborts with
		// ArrayIndexOutOfBoundsException, which conversionCommandText lets through.
		top = pmBuffer.indexOf(COMMAND_REF_ATTRIBUTE);
		if (top != -1)
			throw new ArrayIndexOutOfBoundsException("[実装の問題]コマンドを確認してください(テキスト内のコマンドは{}で囲んでください) - " + pmBuffer);

		return pmBuffer;
	}

	/**
	 * 文字列内のメッセージコマンドを置き換えます
	 * 
	 * @param pmMsgs
	 *            メッセージ・リソース
	 * @param pmBuffer
	 *            コマンドを含むテキスト
	 * @return コマンドを置き換えたテキスト
	 */
	private static StringBuilder conversionMessageText(MessageResourceIF pmMsgs, StringBuilder pmBuffer, String pmTop, String pmEnd) throws USAXException {
		int top, end;

		// Same scan as the attribute pass, replacing each {@message:key} with the message text; an
		// unknown key is an error here, not "NULL".
		top = pmBuffer.indexOf(pmTop + COMMAND_REF_MESSAGE);
		while (top != -1) {
			end = pmBuffer.indexOf(pmEnd, top) + 1;
			if (end == 0)
				break;

			String cmd = pmBuffer.substring(top, end);
			String key = cmd.substring((pmTop + COMMAND_REF_MESSAGE).length(), cmd.length() - 1);
			if (!pmMsgs.hasKey(key))
				throw new UnsupportedOperationException("[実装の問題]指定されたMessageは設定されていません - " + cmd);
			Object val = pmMsgs.get(key);
			if (val == null) {
				pmBuffer.replace(top, end, "NULL");
			} else {
				pmBuffer.replace(top, end, val.toString());
			}

			top = pmBuffer.indexOf(pmTop + COMMAND_REF_MESSAGE);
		}

		top = pmBuffer.indexOf(COMMAND_REF_MESSAGE);
		if (top != -1)
			throw new ArrayIndexOutOfBoundsException("[実装の問題]コマンドを確認してください(テキスト内のコマンドは{}で囲んでください) - " + pmBuffer);

		return pmBuffer;
	}

	/**
	 * 文字列内のユーザ情報コマンドを置き換えます
	 *
	 * @param pmBuffer
	 *            コマンドを含むテキスト
	 * @return コマンドを置き換えたテキスト
	 */
	private static StringBuilder conversionUserInfoText(StringBuilder pmBuffer, String pmTop, String pmEnd) throws USAXException {
		int top, end;

		top = pmBuffer.indexOf(pmTop + COMMAND_REF_CONTEXT);
		while (top != -1) {
			// end uses pmEnd.length(), which for the one-character "}" gives the same offsets as
			// the other passes.
			end = pmBuffer.indexOf(pmEnd, top) + pmEnd.length();
			if (end == 0)
				break;

			String cmd = pmBuffer.substring(top, end);
			// The key keeps its case here, unlike the @context: branch in getVal, which passes a
			// lowercased key.
			String key = cmd.substring((pmTop + COMMAND_REF_CONTEXT).length(), cmd.length() - pmEnd.length());
			// No user or no value for the key gives "NULL".
			Object val = getUserInfoValue(key);
			if (val == null) {
				pmBuffer.replace(top, end, "NULL");
			} else {
				pmBuffer.replace(top, end, val.toString());
			}

			top = pmBuffer.indexOf(pmTop + COMMAND_REF_CONTEXT);
		}

		top = pmBuffer.indexOf(COMMAND_REF_CONTEXT);
		if (top != -1)
			throw new ArrayIndexOutOfBoundsException("[実装の問題]コマンドを確認してください(テキスト内のコマンドは{}で囲んでください) - " + pmBuffer);

		return pmBuffer;
	}

	/**
	 * 文字列内のパラメータコマンドを置き換えます
	 * 
	 * @param pmParm
	 *            パラメータ・コンテナ
	 * @param pmBuffer
	 *            コマンドを含むテキスト
	 * @return コマンドを置き換えたテキスト
	 */
	private static StringBuilder conversionParameterText(Map<String, Object> pmParm, StringBuilder pmBuffer, String pmTop, String pmEnd) throws USAXException {
		int top, end;

		top = pmBuffer.indexOf(pmTop + COMMAND_REF_PARAMETER);
		while (top != -1) {
			end = pmBuffer.indexOf(pmEnd, top) + 1;
			if (end == 0)
				break;

			String cmd = pmBuffer.substring(top, end);
			// The null check runs only once a braced parameter command is found, so text without
			// one passes even without a container.
			if (pmParm == null)
				throw new UnsupportedOperationException("[実装の問題]Parameterが参照できません - " + pmBuffer);
			String key = cmd.substring((pmTop + COMMAND_REF_PARAMETER).length(), cmd.length() - 1);
			Object val;
			// Only one direct map key is read, with no path walking as in getVal, so
			// "{@parameter:a$b}" looks up the literal key "a$b".
			if ((val = pmParm.get(key)) == null) {
				pmBuffer.replace(top, end, "NULL");
			} else {
				pmBuffer.replace(top, end, val.toString());
			}

			top = pmBuffer.indexOf(pmTop + COMMAND_REF_PARAMETER);
		}

		top = pmBuffer.indexOf(COMMAND_REF_PARAMETER);
		if (top != -1)
			throw new ArrayIndexOutOfBoundsException("[実装の問題]コマンドを確認してください(テキスト内のコマンドは{}で囲んでください) - " + pmBuffer);

		return pmBuffer;
	}

	/**
	 * 文字列内のレスポンスコマンドを置き換えます
	 * 
	 * @param pmRess
	 *            レスポンス・コンテナ
	 * @param pmBuffer
	 *            コマンドを含むテキスト
	 * @return コマンドを置き換えたテキスト
	 */
	private static StringBuilder conversionResponseText(Map<String, Object> pmRess, StringBuilder pmBuffer, String pmTop, String pmEnd) throws USAXException {
		int top, end;

		top = pmBuffer.indexOf(pmTop + COMMAND_REF_RESPONSE);
		while (top != -1) {
			end = pmBuffer.indexOf(pmEnd, top) + 1;
			if (end == 0)
				break;

			String cmd = pmBuffer.substring(top, end);
			// As with parameters, the response container is needed only when a command is present,
			// and only a single key is looked up.
			if (pmRess == null)
				throw new UnsupportedOperationException("[実装の問題]Responseが参照できません - " + pmBuffer);
			String key = cmd.substring((pmTop + COMMAND_REF_RESPONSE).length(), cmd.length() - 1);
			Object val;
			if ((val = pmRess.get(key)) == null) {
				pmBuffer.replace(top, end, "NULL");
			} else {
				pmBuffer.replace(top, end, val.toString());
			}

			top = pmBuffer.indexOf(pmTop + COMMAND_REF_RESPONSE);
		}

		top = pmBuffer.indexOf(COMMAND_REF_RESPONSE);
		if (top != -1)
			throw new ArrayIndexOutOfBoundsException("[実装の問題]コマンドを確認してください(テキスト内のコマンドは{}で囲んでください) - " + pmBuffer);

		return pmBuffer;
	}

	/**
	 * 文字列内のリソースコマンドを置き換えます
	 * 
	 * @param pmBean
	 *            リソース
	 * @param pmBuffer
	 *            コマンドを含むテキスト
	 * @return コマンドを置き換えたテキスト
	 */
	private static StringBuilder conversionResourceText(DataBeanIF pmBean, StringBuilder pmBuffer, String pmTop, String pmEnd) throws USAXException {
		int top, end;

		top = pmBuffer.indexOf(pmTop + COMMAND_REF_RESOURCE);
		while (top != -1) {
			end = pmBuffer.indexOf(pmEnd, top) + 1;
			if (end == 0)
				break;

			String cmd = pmBuffer.substring(top, end);
			// Without a bean, every resource command becomes "NULL" rather than failing.
			if (pmBean == null) {
				pmBuffer.replace(top, end, "NULL");
			} else {
				String key = cmd.substring((pmTop + COMMAND_REF_RESOURCE).length(), cmd.length() - 1);
				Object val;
				// Reads with getString here, while the @resource: branch of getVal reads with
				// getObject.
				if ((val = pmBean.getString(key)) == null) {
					pmBuffer.replace(top, end, "NULL");
				} else {
					pmBuffer.replace(top, end, val.toString());
				}
			}

			top = pmBuffer.indexOf(pmTop + COMMAND_REF_RESOURCE);
		}

		top = pmBuffer.indexOf(COMMAND_REF_RESOURCE);
		if (top != -1)
			throw new ArrayIndexOutOfBoundsException("[実装の問題]コマンドを確認してください(テキスト内のコマンドは{}で囲んでください) - " + pmBuffer);

		return pmBuffer;
	}

	/**
	 * 文字列内の実値コマンドを置き換えます
	 * 
	 * @param pmBuffer
	 *            コマンドを含むテキスト
	 * @return コマンドを置き換えたテキスト
	 */
	private static StringBuilder conversionValText(StringBuilder pmBuffer, String pmTop, String pmEnd) throws USAXException {
		int top, end;

		top = pmBuffer.indexOf(pmTop + COMMAND_REF_VAL);
		while (top != -1) {
			end = pmBuffer.indexOf(pmEnd, top) + 1;
			if (end == 0)
				break;

			String cmd = pmBuffer.substring(top, end);
			// The text between the prefix and the closing brace is inserted as it is, so
			// "{@val:abc}" becomes "abc". The command ends at the first '}', so a literal value
			// cannot contain one.
			String val = cmd.substring((pmTop + COMMAND_REF_VAL).length(), cmd.length() - 1);
			pmBuffer.replace(top, end, val);

			top = pmBuffer.indexOf(pmTop + COMMAND_REF_VAL);
		}

		top = pmBuffer.indexOf(COMMAND_REF_VAL);
		if (top != -1)
			throw new ArrayIndexOutOfBoundsException("[実装の問題]コマンドを確認してください(テキスト内のコマンドは{}で囲んでください) - " + pmBuffer);

		return pmBuffer;
	}
}
