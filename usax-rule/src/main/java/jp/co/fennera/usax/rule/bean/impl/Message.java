/*
 * Keeps the trimmed, de-duplicated messages, errors and field keys for one data bean, and raises
 * its flags on every parent bean when the bean is a sub-bean. The keyed add methods resolve each
 * key through CommandUtil to the bean that owns it, so text and fields land on that bean's
 * Message. clear, toFields and toString walk child beans and list rows recursively, but only when
 * this object's flags are set. _lockFlag makes the report methods, clear, toFields and toString
 * return early when re-entered while already running on this object.
 */
package jp.co.fennera.usax.rule.bean.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.fennera.usax.configuration.MessageResourceFactory;
import jp.co.fennera.usax.configuration.MessageResourceIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.util.common.DataMap;

/**
 *
 * DataBeanのメッセージ機能デフォルト実装です.
 * @see MessageIF
 */
public class Message implements MessageIF,Serializable {

	private static final long serialVersionUID = 2016L;

	/**
	 * {@inheritDoc}
	 */
	public MessageResourceIF getMessageResource() throws RuleException {
		try {
			return MessageResourceFactory.get();
		} catch(Exception ex) {
			// Any failure from the factory, checked or not, reaches callers as a RuleException.
			throw new RuleException(ex,"メッセージ定義ファイルの読込みに失敗");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public DataBeanIF getDataBean(){
		return _core;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addMessage(String pmText,String[] pmKeys) throws RuleException {
		if(pmKeys==null || pmKeys.length==0){
			addMessage(pmText);
		}
		else{
			for(int i=0;i<pmKeys.length;i++){
				// Trims in place, so the caller's array is changed.
				pmKeys[i] = pmKeys[i]==null ? null : pmKeys[i].trim();
				DataBeanIF bean;
				// A key that resolves to no bean is skipped without error, unlike addField, which
				// throws.
				if((bean=CommandUtil.getBaseBean(_core,pmKeys[i]))!=null){
					MessageIF msg = bean.getMessage();
					// Only the first key's bean gets the text; later keys only mark fields. For
					// keys {"a","b"} the text goes to a's bean and both beans get a field. If the
					// first key resolves to nothing, the text is dropped.
					if(i==0)msg.addMessage(pmText);
					if(pmKeys[i]!=null){
						String key = CommandUtil.getKey(pmKeys[i]);
						msg.addField(key);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addMessage(String pmText,String pmKeys) throws RuleException {
		if(pmKeys==null || pmKeys.length()==0){
			addMessage(pmText);
		}
		else{
			// "a, b" splits to {"a"," b"}; the array overload trims each piece.
			addMessage(pmText,pmKeys.split(","));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addMessage(List<String> pmList){
		if(pmList!=null){
			for(String tmp : pmList){
				addMessage(tmp);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addMessage(String pmText){
		String text= pmText==null ? null : pmText.trim();
		if(text!=null && text.length()!=0) {
			// Linear scan, so adding the same text twice keeps one copy.
			for(String temp : _msg) {
				if(temp.equals(text)){
					return;
				}
			}
			_msg.add(text);
			// Runs only when the text was actually added.
			reportMessage();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void reportMessage(){
		if(_lockFlag==true)return;
		try{
			_lockFlag = true;
			if(_core!=null){
				// The parent is flagged before this one. Each level calls upward in turn, so every
				// ancestor ends up with hasMessage true.
				if(_core instanceof DataBeanIF.SubBeanIF) {
					((DataBeanIF.SubBeanIF)_core).getParentBean().getMessage().reportMessage();
				}
			}
			// This flag can be true while _msg is empty, because a child's report sets it.
			_hasMsg = true;
		}
		finally{
			_lockFlag = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasMessage(){
		return _hasMsg;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addError(String pmText,String[] pmKeys) throws RuleException {
		if(pmKeys==null || pmKeys.length==0){
			addError(pmText);
		}
		else{
			for(int i=0;i<pmKeys.length;i++){
				pmKeys[i] = pmKeys[i] == null ? null : pmKeys[i].trim();
				DataBeanIF bean;
				if((bean=CommandUtil.getBaseBean(_core,pmKeys[i]))!=null){
					MessageIF msg = bean.getMessage();
					if(i==0)msg.addError(pmText);
					if(pmKeys[i] != null){
						String key = CommandUtil.getKey(pmKeys[i]);
						msg.addField(key);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addError(String pmText,String pmKeys) throws RuleException {
		if(pmKeys==null || pmKeys.length()==0){
			addError(pmText);
		}
		else{
			addError(pmText,pmKeys.split(","));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addError(List<String> pmList){
		if(pmList!=null){
			for(String tmp : pmList){
				addError(tmp);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addError(String pmText){
		String text = pmText==null ? null : pmText.trim();
		if(text!=null && text.length()!=0) {
			try{
				for(String temp : _err) {
					if(temp.equals(text)){
						return;
					}
				}
				_err.add(text);
			}finally{
				// Because of the finally block, reportError runs even for a duplicate. addMessage
				// returns without reporting in that case.
				reportError();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void reportError(){
		if(_lockFlag==true)return;
		try{
			_lockFlag = true;
			if(_core!=null){
				if(_core instanceof DataBeanIF.SubBeanIF) {
					((DataBeanIF.SubBeanIF)_core).getParentBean().getMessage().reportError();
				}
			}
			_hasErr = true;
		}
		finally{
			_lockFlag = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasError(){
		return _hasErr;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addField(List<String> pmList) throws RuleException {
		if(pmList!=null){
			for(String tmp : pmList){
				addField(tmp);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addField(String pmCode) throws RuleException {

		String key = pmCode==null ? null : pmCode.trim();
		if(key!=null && key.length()!=0){

			DataBeanIF bean;
			// Throws when the key resolves to no bean, where the keyed addMessage and addError
			// just skip it.
			if((bean=CommandUtil.getBaseBean(_core,key))==null){
				throw new RuleException("[実装の問題]指定のDataBeanが取得できません - " + pmCode);
			}

			key = CommandUtil.getKey(key);
			// If the owning bean is this message's bean, the key is stored here. Otherwise the
			// derived key is passed to that bean's Message, which resolves it again relative to
			// its own bean.
			if(bean.getMessage()==this){
				// The key is both key and value, so repeats collapse.
				_fields.put(key,key);
			}
			else{
				MessageIF msg = bean.getMessage();
				msg.addField(key); //再帰呼び出し
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean hasField(String pmField) throws RuleException {
		DataBeanIF bean;
		if((bean=CommandUtil.getBaseBean(_core,pmField))==null){
			throw new RuleException("[実装の問題]指定のDataBeanが取得できません - " + pmField);
		}

		String key = CommandUtil.getKey(pmField);
		// Compares beans rather than messages. pmField is used untrimmed.
		if(bean==_core){
			return _fields.containsKey(key);
		}
		else{
			return bean.getMessage().hasField(key);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void addAll(MessageIF pmMsgs) throws RuleException {
		// Fields are resolved relative to this bean and throw if one cannot be found. Messages and
		// errors added earlier stay added.
		addMessage(pmMsgs.toArrayMessage());
		addError(pmMsgs.toArrayError());
		addField(pmMsgs.toArrayField());
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear() throws RuleException {
		// When re-entered, nothing is cleared, not even local state.
		if(_lockFlag)return;
		try{
			_lockFlag = true;
			// Children are visited only when a flag is set. Any child report also sets this
			// object's flags, so flagged children are reached.
			if(_core!=null &&
				(hasMessage()==true || hasError()==true)){
				for(String key : _core.getKeys()){
					if(_core.isBean(key)){
						_core.getSubBean(key).getMessage().clear();
					}
					else if(_core.isList(key)){
						ListBeanIF list = _core.getSubList(key);
						for(ListBeanIF.SubListBeanIF bean : list.getList()){
							bean.getMessage().clear();
						}
					}
				}
			}
		}
		catch(Exception ex){
			throw new IllegalStateException("クリア処理に失敗",ex);
		}
		finally{
			_lockFlag = false;
		}

		// Local state is reset after the children and outside the lock.
		_fields.clear();
		_hasMsg=false;
		_msg.clear();
		_hasErr=false;
		_err.clear();

	}


	/**
	 * {@inheritDoc}
	 */
	public MessageIF clone() throws CloneNotSupportedException {
		// Collections are copied so the clone and the original do not share lists. _core stays
		// the original's until the cloned bean takes the copy (AbstractDataBean.clone).
		Message ret = (Message)super.clone();
		// The clone gets its own copies, so changes to one do not show in the other.
		ret._fields = _fields.copy();
		ret._msg = (ArrayList<String>)DataMap.DataMapUtil.copy(_msg);
		ret._err = (ArrayList<String>)DataMap.DataMapUtil.copy(_err);
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> toArrayMessage(){
		// A copy is returned, so callers cannot change _msg.
		return new ArrayList<String>(_msg);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> toArrayError(){
		return new ArrayList<String>(_err);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> toArrayField(){
		return new ArrayList<String>(_fields.keySet());
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> toFields() {

		List<String> ret = new ArrayList<String>();

		// When re-entered, an empty list is returned.
		if(_lockFlag)return ret;
		try{
			_lockFlag = true;
			ret.addAll(_fields.values());

			if(_core!=null &&
				(hasMessage()==true || hasError()==true)){
				for(String key : _core.getKeys()){
					if(_core.isBean(key)){
						MessageIF other = _core.getSubBean(key).getMessage();
						for(String tmp : other.toFields()){
							// Child fields get a path prefix: field "x" under bean key "addr"
							// becomes "addr$x"; in list "items" at row 2 it becomes "items$2$x".
							ret.add(key+"$"+tmp);
						}
					}
					else if(_core.isList(key)){
						ListBeanIF list = _core.getSubList(key);
						for(ListBeanIF.SubListBeanIF bean : list.getList()){
							MessageIF other = bean.getMessage();
							for(String tmp : other.toFields()){ //再帰呼び出し
								ret.add(key+"$"+bean.getRowIndex()+"$"+tmp);
							}
						}
					}
				}
			}
		}
		catch(Exception ex){
			throw new IllegalStateException("関連項目の抽出に失敗",ex);
		}
		finally{
			_lockFlag = false;
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {

		// When re-entered, the output is empty.
		if(_lockFlag)return "";

		StringBuilder ret=null;
		try{
			_lockFlag = true;
			ret = new StringBuilder();
			if(_msg.size()!=0 || _err.size()!=0){
				// Errors come before messages, one per line.
				List<String> msg=new ArrayList<String>();
				msg.addAll(_err);
				msg.addAll(_msg);
				for(String tmp : msg){
					ret.append(tmp).append(LINE_SEPARATOR);
				}
			}

			if(_core!=null) {
				try{
					if(hasMessage()==true || hasError()==true){
						AttributeResourceIF attr = _core.getAttributeResource();
						for(String key : _core.getKeys()){
							if(_core.isBean(key)){
								String tmp = _core.getSubBean(key).getMessage().toString();
								if(tmp.length()>0){
									// A header line with the attribute's name is written only when
									// the key has an attribute.
									if(attr.hasAttribute(key)){
										ret.append("----- ").append(attr.getAttribute(key).getName())
										.append(LINE_SEPARATOR);
									}
									ret.append(tmp);
								}
							}
							else if(_core.isList(key)){
								ListBeanIF list = _core.getSubList(key);
								boolean has = false;
								// The rows are checked first so the list header is written once,
								// and only if some row is flagged.
								for(ListBeanIF.SubListBeanIF sub : list.getList()){
									MessageIF other = sub.getMessage();
									if(other.hasMessage()==true || other.hasError()==true){
										has = true;
										break;
									}
								}
								if(has){
									if(attr.hasAttribute(key)){
										ret.append("----- ").append(attr.getAttribute(key).getName())
										.append(LINE_SEPARATOR);
									}
									for(ListBeanIF.SubListBeanIF sub : list.getList()){
										String tmp = sub.getMessage().toString();
										if(tmp.length()>0){
											ret.append("(");
											if(attr.hasAttribute("USAX_LINE_TITLE")){
												ret.append(attr.getAttribute("USAX_LINE_TITLE").getName());
											}
											else{
												ret.append("Line:");
											}
											// Row indexes start at zero but are shown from one:
											// row 0 prints as "(Line:1)".
											ret.append(sub.getRowIndex()+1).append(")").append(LINE_SEPARATOR);
											ret.append(tmp);
										}
									}
								}
							}
						}
					}
				}
				catch(Exception ex){
					throw new IllegalStateException("メッセージの生成に失敗",ex);
				}
			}
		}
		finally{
			_lockFlag = false;
		}
		return ret.toString();
	}

	/**
	 * コンストラクタ.
	 */
	public Message(DataBeanIF pmBean){
		// pmBean may be null. Then there is no upward reporting and no child traversal, and the
		// keyed calls resolve against null.
		_core = pmBean;
	}
	/**
	 * Field keys of this bean only, each mapped to itself.
	 */
	protected DataMap<String,String> _fields = new DataMap.UnSynchronizeDataMap<String,String>();
	protected ArrayList<String> _msg = new ArrayList<String>();
	protected boolean _hasMsg;
	protected ArrayList<String> _err = new ArrayList<String>();
	protected boolean _hasErr;
	protected DataBeanIF _core;
	/**
	 * Set while report, clear, toFields or toString run on this object, so re-entry through parent
	 * or child links returns early.
	 */
	protected boolean _lockFlag;
}
