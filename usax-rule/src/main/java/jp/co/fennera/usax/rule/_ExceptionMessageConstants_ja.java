/*
 * Holds the rule layer's Japanese exception and warning messages as Unicode-escaped constants, so
 * the source stays ASCII whatever the file encoding. The values are compile-time constants, so
 * callers such as MasterLoader, which imports two of them statically, get them inlined and must be
 * recompiled after a text change.
 */
package jp.co.fennera.usax.rule;

/**
 * 日本語表示による例外メッセージ定数。
 */
public final class _ExceptionMessageConstants_ja {

	/**
	 * 指定された値の移送に対してワイルドカード(*)は指定できません
	 */
	public static final String MAPPINNG_UNSUPPORTED_WILDCARD
		= "\u6307\u5b9a\u3055\u308c\u305f\u5024\u306e\u79fb\u9001\u306b\u5bfe\u3057\u3066\u30ef\u30a4\u30eb\u30c9\u30ab\u30fc\u30c9(*)\u306f\u6307\u5b9a\u3067\u304d\u307e\u305b\u3093";

	public static final String WARNING_DISCONNECT_ERROR
		= "\u5207\u65ad\u6642\u306b\u30a8\u30e9\u30fc\u3092\u691c\u51fa";

	public static final String WARNING_ATTRIBUTE_REFERENCE_NOTFOUND
		= "Attribute\u306e\u53c2\u7167\u8a2d\u5b9a\u5148\u306b\u6307\u5b9a\u3055\u308c\u305fID\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093(Attribute\u5b9a\u7fa9\u3092\u898b\u76f4\u3057\u3066\u304f\u3060\u3055\u3044)";
	public static final String WARNING_ATTRIBUTE_REFERENCE_LOOP
		= "Attribute\u306e\u53c2\u7167\u8a2d\u5b9a\u304c\u5faa\u74b0\u53c2\u7167\u3057\u3066\u3044\u307e\u3059(Attribute\u5b9a\u7fa9\u3092\u898b\u76f4\u3057\u3066\u304f\u3060\u3055\u3044)";
	public static final String WARNING_ATTRIBUTE_REFERENCE_ERROR
		= "Attribute\u306e\u53c2\u7167\u8a2d\u5b9a\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093(Attribute\u5b9a\u7fa9\u3092\u898b\u76f4\u3057\u3066\u304f\u3060\u3055\u3044)";
	public static final String WARNING_DATA_NOTHING
		= "\u5024\u306e\u79fb\u9001\u5148\u304c\u5b58\u5728\u3057\u306a\u3044\u305f\u3081\u3053\u306e\u5024\u3092\u79fb\u9001\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f";
	public static final String WARNING_CONVERT
		= "\u66f8\u5f0f\u306e\u5909\u63db\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f";
	
	public static final String COMPATIBLE_SELECTION
		= "(\u4e92\u63db\u6027\u30e2\u30fc\u30c9)\u9078\u629e\u80a2\u306fSelectionList\u3092\u4f7f\u7528\u3057\u3066\u304f\u3060\u3055\u3044(ListBean\u3092String\u578b\u306b\u5909\u63db\u3057\u305f\u305f\u3081\u9078\u629e\u80a2\u30c7\u30fc\u30bf\u3068\u3057\u3066\u53d6\u6271\u3044\u307e\u3059)";
	
	/**
	 * Logged through the debugger when MasterLoader's static load fails; the failure is not
	 * propagated.
	 */
	public static final String MASTER_LOADING_ERROR
		= "\u30de\u30b9\u30bf\u30fc\u30fb\u30c7\u30fc\u30bf\u306e\u8aad\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f";
	
	/**
	 * Message for the RuleException thrown when cloning a master list in getMasterList fails, with
	 * the original exception kept as the cause.
	 */
	public static final String MASTER_CLONE_ERROR
		= "\u30de\u30b9\u30bf\u30fc\u30fb\u30c7\u30fc\u30bf\u306e\u8907\u88fd\u306b\u5931\u6557\u3057\u307e\u3057\u305f";

}
