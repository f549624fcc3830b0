/*
 * Adds messages and errors to a data bean's MessageIF, built from a resource key, a target field
 * and parameters, each of which a rule map may override. createMessageParts assembles the
 * parameters, and conversioFieldName resolves them into command values or attribute display names.
 * The text comes from the rule's MESSAGE entry or from the given resource key. It is attached to
 * the rule's TARGET_FIELDS or to the single given key. addError also accepts positional parameter
 * references and command text as the message.
 */
package jp.co.fennera.usax.rule.util;

import java.util.Map;

import jp.co.fennera.usax.configuration.MessageResourceIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;

public final class MessageUtil {
    /**
     * Rule key for a comma-separated list that replaces pmKey and pmOpt as message parameters.
     */
    public static final String MESSAGE_KEYS = "messagekeys";

    /**
     * Rule key for a resource key or literal template that replaces pmMsg.
     */
    public static final String MESSAGE = "message";

    /**
     * Rule key for a comma-separated list of fields that replaces pmKey as the message target.
     */
    public static final String TARGET_FIELDS = "targetfields";

    /**
     * Rewrites pmKeys in place and returns the same array; null input returns null and null
     * entries are left alone. Command text becomes its evaluated value; other text becomes the
     * matching attribute's display name, tried first as written and then as CommandUtil.getKey
     * returns it.
     */
    public static String[] conversioFieldName(
            Map<String, Object> pmParm, Map<String, Object> pmRess,
            DataBeanIF pmBean,
            String[] pmKeys) throws RuleException {
        AttributeResourceIF attr = pmBean.getAttributeResource();
        int size = (pmKeys == null) ? 0 : pmKeys.length;
        for (int i = 0; i < size; i++) {
            if (pmKeys[i] != null) {
                pmKeys[i] = pmKeys[i].trim();
                if (CommandUtil.isCommandText(pmKeys[i])) {
                    Object obj = CommandUtil.getVal(pmParm, pmRess, pmBean,
                            pmKeys[i]);
                    // A list result becomes the comma-joined SELECTED values of its rows, so rows
                    // "01" and "03" give "01,03"; with no selected row it becomes null and then
                    // "".
                    if (obj instanceof ListBeanIF) {
                        StringBuilder tmp = null;
                        for(int ii = 0;ii < ((ListBeanIF)obj).getSize();ii++){
                            ListBeanIF.SubListBeanIF sub = ((ListBeanIF)obj).get(ii);
                            if(sub != null && sub.getString("SELECTED") != null){
                                if(tmp == null){
                                    tmp = new StringBuilder(sub.getString("SELECTED"));
                                }else{
                                    tmp.append(",");
                                    tmp.append(sub.getString("SELECTED"));
                                }
                            }
                        }
                        obj = (tmp == null) ? null : tmp.toString();
                    }
                    pmKeys[i] = (obj == null) ? "" : String.valueOf(obj);
                } else {
                    if (attr.hasAttribute(pmKeys[i])) {
                        pmKeys[i] = attr.getAttribute(pmKeys[i]).getName();
                    } else {
                        pmKeys[i] = CommandUtil.getKey(pmKeys[i]);
                        if (attr.hasAttribute(
                                pmKeys[i])) {
                            pmKeys[i] = attr.getAttribute(
                                    pmKeys[i]).getName();
                        }
                    }
                    // Line breaks become spaces and space pairs single spaces in one pass, so four
                    // spaces shrink to two; command values skip this step.
                    if (pmKeys[i] != null) {
                        pmKeys[i] = pmKeys[i]
                                .replace("\n", " ")
                                .replace("  ", " ");
                    }
                }
            }
        }
        return pmKeys;
    }

    /**
     * Puts the trimmed key before the options, so " code " with ["a","b"] gives ["code","a","b"].
     * The array is always new or cloned, so the in-place rewrite never alters the caller's pmOpt.
     */
    public static String[] createMessageParts(
            Map<String, Object> pmParm, Map<String, Object> pmRess,
            DataBeanIF pmBean,
            String pmKey, String[] pmOpt) throws RuleException {
        pmKey = (pmKey == null) ? null : pmKey.trim();
        String[] ret;
        if (pmKey == null || pmKey.length() == 0) {
            if (pmOpt == null) {
                ret = null;
            } else {
                ret = pmOpt.clone();
            }
        } else {
            int count = (pmOpt == null) ? 0 : pmOpt.length;
            if (count == 0) {
                ret = new String[] { pmKey };
            } else {
                ret = new String[++count];
                ret[0] = pmKey;
                System.arraycopy(pmOpt, 0, ret, 1, count - 1);
            }
        }
        return conversioFieldName(pmParm, pmRess, pmBean, ret);
    }

    public static void addMessage(Map<String, Object> pmRule,
            Map<String, Object> pmParm, Map<String, Object> pmRess,
            DataBeanIF pmBean,
            String pmMsg, String pmKey, String[] pmOpt) throws RuleException {
        MessageIF msg = pmBean.getMessage();
        String[] part;
        if (pmRule != null && pmRule.containsKey(MESSAGE_KEYS)) {
            // The rule's keys are used alone, without pmKey; conversioFieldName trims each one.
            String[] opt = ((String) pmRule.get(MESSAGE_KEYS)).split(",");
            part = createMessageParts(pmParm, pmRess, pmBean, null, opt);
        } else {
            part = createMessageParts(pmParm, pmRess, pmBean, pmKey, pmOpt);
        }
        MessageResourceIF msgs = msg.getMessageResource();
        String txt;
        if (pmRule != null && pmRule.containsKey(MESSAGE)) {
            txt = (String) pmRule.get(MESSAGE);
            // A MESSAGE naming a resource entry is formatted from that entry; any other value
            // serves as the template itself.
            if (msgs.hasKey(txt)) {
                txt = msgs.get(txt, part);
            } else {
                txt = msgs.conversion(txt, part);
            }
        } else {
            if (pmMsg == null || pmMsg.length() == 0) {
                txt = null;
            } else {
                txt = msgs.get(pmMsg, part);
            }
        }
        String[] keys;
        if (pmRule != null && pmRule.containsKey(TARGET_FIELDS)) {
            keys = ((String) pmRule.get(TARGET_FIELDS)).split(",");
        } else {
            // Without TARGET_FIELDS the message targets pmKey alone, even when pmKey is null.
            keys = new String[] { pmKey };
        }
        msg.addMessage(txt, keys);
    }

    /**
     * With no rule maps, only pmMsg, pmKey and pmOpt decide the message.
     */
    public static void addMessage(DataBeanIF pmBean,
            String pmMsg, String pmKey, String[] pmOpt) throws RuleException {
        MessageUtil.addMessage(null, null, null, pmBean, pmMsg, pmKey, pmOpt);
    }

    public static void addError(Map<String, Object> pmRule,
            Map<String, Object> pmParm, Map<String, Object> pmRess,
            DataBeanIF pmBean,
            String pmMsg, String pmKey, String[] pmOpt) throws RuleException {
        MessageIF msg = pmBean.getMessage();
        String[] part;
        if (pmRule != null && pmRule.containsKey(MESSAGE_KEYS)) {
            String[] opt = ((String) pmRule.get(MESSAGE_KEYS)).split(",");
            for (int i = 0; i < opt.length; i++) {
                try {
                    opt[i] = opt[i].trim();
                    // "@parm:N" takes the N-th caller option, so "@parm:1" with ["x","y"] gives
                    // "y"; a bad number, an index outside pmOpt or a null pmOpt is caught and
                    // leaves the trimmed entry as written.
                    if (opt[i].startsWith("@parm:")) {
                        opt[i] = pmOpt[Integer.parseInt(opt[i].substring("@parm:".length()).trim())];
                    }
                } catch (Exception ex) {
                    // an unresolvable parameter reference is kept as written
                }
            }
            part = createMessageParts(pmParm, pmRess, pmBean, null, opt);
        } else {
            part = createMessageParts(pmParm, pmRess, pmBean, pmKey, pmOpt);
        }
        MessageResourceIF msgs = msg.getMessageResource();
        String txt;
        if (pmRule != null && pmRule.containsKey(MESSAGE)) {
            txt = (String) pmRule.get(MESSAGE);
            // An empty rule message stays empty, with no lookup or conversion.
            if (txt.length() == 0) {
            } else if (msgs.hasKey(txt)) {
                txt = msgs.get(txt, part);
            } else {
                // Unlike addMessage, a non-resource MESSAGE that is command text is evaluated
                // first, and its value, or "" for null, becomes the template.
                if (CommandUtil.isCommandText(txt)) {
                    Object obj = CommandUtil.getVal(pmParm, pmRess, pmBean, txt);
                    txt = (obj == null) ? "" : String.valueOf(obj);
                }
                txt = msgs.conversion(txt, part);
            }
        } else {
            if (pmMsg == null || pmMsg.length() == 0) {
                txt = null;
            } else {
                txt = msgs.get(pmMsg, part);
            }
        }
        String[] keys;
        if (pmRule != null && pmRule.containsKey(TARGET_FIELDS)) {
            keys = ((String) pmRule.get(TARGET_FIELDS)).split(",");
        } else {
            keys = new String[] { pmKey };
        }
        msg.addError(txt, keys);
    }

    public static void addError(DataBeanIF pmBean,
            String pmMsg, String pmKey, String[] pmOpt) throws RuleException {
        MessageUtil.addError(null, null, null, pmBean, pmMsg, pmKey, pmOpt);
    }

    /**
     * Adds each key, trimmed, as a field on the bean's message, in array order.
     */
    public static void addField(DataBeanIF pmBean, String[] pmKeys)
            throws RuleException {
        MessageIF msg = pmBean.getMessage();
        for (String key : pmKeys) {
            msg.addField(key.trim());
        }
    }

    public static void addField(DataBeanIF pmBean, String pmKey)
            throws RuleException {
        // Splits the comma-separated list; the array form trims each key.
        MessageUtil.addField(pmBean, pmKey.split(","));
    }
}
