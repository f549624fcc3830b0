/*
 * Renders a JSP checkbox group bound to one item of a data bean and marks the boxes from the
 * item's current value. doStart resolves the bean and item key from the tag's id and picks a
 * choice list. That list is the item's own sublist, a clone of another sublist ("@resource:"), a
 * master list ("@master:"), or an attribute's values. It then builds the output with
 * createLabelTag (read-only labels) or createTag (inputs with labels). Both return groups of HTML
 * strings that doStart prints flat or wraps in divs. The constructor calls clear, which sets the
 * defaults; -1 means unset for _cols and _rows.
 */
package jp.co.fennera.usax.web.tag.input.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.resource.MasterLoader;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.SelectionList;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.tag.input.AbstractFormTag;
import jp.co.fennera.usax.web.tag.list.ListColumnIF;
import jp.co.fennera.usax.web.tag.list.impl.ListCustomTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.HTMLTemplate;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

public final class CheckTag extends AbstractFormTag {
	private static final long
		serialVersionUID = -2019l;

	/**
	 * _target names the choice source; _label and _value are the keys read from each choice row
	 * for display text and submitted value.
	 */
	private String
	   _onchange, _target, _label, _value;

	/**
	 * Stay -1 when unset; a positive _cols splits choices into that many column groups, a positive
	 * _rows caps each group at that many entries.
	 */
	private int
	   _cols, _rows;

	///////////////////////
	public int getJoinRows() {
		// Outside a list tag this returns 1, which makes doStart skip the list join command.
		if ( super.getParent() instanceof ListCustomTag ) {
			return( ((ListCustomTag)super.getParent()).getJoinRows() );
		}
		return( 1 );
	}

	///////////////////////
	public int getRow() {
		if ( super.getParent() instanceof ListColumnIF ) {
			return( ((ListColumnIF)super.getParent()).getRow() );
		}
		return( 1 );
	}

	///////////////////////
	public void setTarget( String pmName ) {
		// An empty name falls back to the item key in doStart; the "@attribute:" prefix is matched
		// case-insensitively and dropped, so "@ATTRIBUTE:colors" becomes "colors".
		if ( pmName == null || pmName.length() == 0 ) {
			this._target = null;
		}
		else if ( pmName.toLowerCase().startsWith( "@attribute:" ) ) {
			this._target = pmName.substring( "@attribute:".length() );
		}
		else {
			this._target = pmName;
		}
	}

	///////////////////////
	public void setLabel( String pmName ) {
		if ( pmName == null || pmName.length() == 0 ) {
			this._label = "label";
		}
		else {
			this._label = pmName;
		}
	}

	///////////////////////
	public void setValue( String pmName ) {
		if ( pmName == null || pmName.length() == 0 ) {
			this._value = "value";
		}
		else {
			this._value = pmName;
		}
	}

	//////////////////////
	public void setCols( int pmNum ) {
			this._cols = pmNum;
	}

	//////////////////////
	public void setRows( int pmNum ) {
		this._rows = pmNum;
	}

	///////////////////////
	public void setOnChange( String pmText ) {
	   if ( pmText == null || pmText.length() == 0 ) {
		   this._onchange = null;
	   }
	   else {
		   this._onchange = pmText;
		   // Adds a trailing semicolon so the handler text ends as a full statement, e.g. "doX()"
		   // becomes "doX();".
		   if ( !pmText.endsWith( ";" ) ) {
			   this._onchange += ";";
		   }
	   }
	}

	//////////////////////
	protected int doStart() throws JspException {
		if ( !super.isVisibility() ) {
			return( SKIP_BODY );
		}
		EventIF tmpE = super.getPageEvent();
		String tmpK = super.getAddress();

		// The id is required because it names both the bean and the item.
		if ( tmpK == null ) {
		    throw new JspException( "[実装の問題]HTMLタグ[checkbox]はidを指定してください" );
		}

		DataBeanIF tmpD = null;
		try {
			// Any failure, including a null bean, becomes a JspException; if getBaseBean throws,
			// the message shows the full address rather than the reduced key.
			tmpD = CommandUtil.getBaseBean( tmpE, tmpK );
			tmpK = CommandUtil.getKey( tmpK );
			if ( tmpD == null ) {
				 throw new IllegalStateException( "DataBeanの取得に失敗" );
			}
		}
		catch ( Exception pmE ) {
		    String eTxt = "[実装の問題]DataBeanの展開に失敗";
		    String help = "(項目名およびDataBeanの構成を確認してください)";
		    throw new JspException( eTxt + help + " - " + tmpK );
		}

		try {
			// 属性実装
			AttributeResourceIF tmpA = super.getAttribute();

			// With no target set, an attribute named like the item key supplies the choices.
			if ( _target == null ) {
				_target = tmpK;
			}

			ListBeanIF tmpL = null;
			// A list-typed item is used as is, so its rows keep their own SELECTED values and are
			// not matched against a current value.
			if ( tmpD.isList( tmpK ) ) {
				// リスト型のBeanの場合はそのまま実装リストとする
				tmpL = tmpD.getSubList( tmpK );
			}
			else {
				// サブリスト
				if ( _target.toLowerCase().startsWith( "@resource:" ) ) {
					String p1 = _target.substring( "@resource:".length() );
					tmpL = tmpD.getSubList( p1 );
					if ( tmpL != null ) {
						// Marks are set on a clone instead of the named sublist itself.
						tmpL = (ListBeanIF)tmpL.clone();
					}
				}
				// マスターの場合
				else if ( _target.toLowerCase().startsWith( "@master:" ) ) {
				    String p1 = _target.substring( "@master:".length() );
					tmpL = MasterLoader.getInstance().getMasterList( p1 );
				}
				else if ( tmpA.hasAttribute( _target ) ) {
					AttributeResourceIF.AttributeIF tmpR = tmpA.getAttribute( _target );
					List<Map<String,Object>> tmpX = tmpR.getValues();
					// Attribute values are wrapped so each row exposes the _label and _value keys.
					SelectionList tmpS = new SelectionList( tmpD );
					tmpS.setSelection( tmpX, _label, _value );
					tmpL = tmpS;
				}
				if ( tmpL == null ) {
				    String eTxt = "[実装の問題]HTMLタグ[checkbox]の参照データが取得できません";
				    String help = "(Attributeなど選択肢の設定を見直してください)";
				    throw new WebException( eTxt + help + " - " + _target );
				}

				// 現在値の取得
				String tmpV = tmpD.getString( tmpK );
				if ( tmpV != null ) {
					// The current value is a comma list, e.g. "A, B" becomes ["A","B"]; rows whose
					// value matches get SELECTED "1", others are cleared, and rows with a null
					// value are left unchanged.
					String[] p1 = tmpV.split( "," );
					List<String> pV = Arrays.asList( Arrays.stream( p1 )
															.map( String::trim )
															.toArray( String[]::new ) );
					// 現在値に合致するものを選択にセット
					String pT;
					for( ListBeanIF.SubListBeanIF q1: tmpL.getList() ) {
						pT = q1.getString( _value );
						if ( pT == null ) {
							continue;
						}
						if ( pV.contains( pT )  ) {
							q1.setString( "SELECTED", "1" );
						}
						else {
							q1.setString( "SELECTED", null );
						}
					}
				}
			}

			// 属性からの影響
			if ( tmpA.hasAttribute( _target ) ) {
				AttributeResourceIF.AttributeIF tmpR = tmpA.getAttribute( _target );
				// Attribute settings apply only when the tag left the count at -1; a non-number
				// throws and ends as the generic JspException below.
				if ( _cols == -1 ) {
					if ( tmpR.getConf( "cols" ) != null ) {
						_cols = Integer.parseInt( tmpR.getConf( "cols" ) );
					}
				}
				if ( _cols <= 0 ) {
					_cols = -1;
				}

				if ( _rows == -1 ) {
					if ( tmpR.getConf( "rows" ) != null ) {
						_rows = Integer.parseInt( tmpR.getConf( "rows" ) );
					}
				}
				if ( _rows <= 0 ) {
					_rows = -1;
				}
			}

			// 選択肢の解析
			ListBeanIF.SubListBeanIF tmpR = null;
			// If any row is selected no default is set; otherwise the last row with a null value
			// is marked, e.g. rows [null, A, B] with nothing chosen select the null row.
			for( ListBeanIF.SubListBeanIF tmpB: tmpL.getList() ) {
			    if ( tmpB.getString( "SELECTED" ) != null ) {
			        tmpR = null;
			        break;
			    }
			    if ( tmpB.getString( _value ) == null ) {
			        tmpR = tmpB;
			    }
			}
			// 値がnullものが選択されていない場合は選択済み扱いにする(表示用)
			if ( tmpR != null ) {
			    tmpR.setString( "SELECTED", "1" );
			}
			// The marked list is stored back into the bean under the item key.
			tmpD.setSubList( tmpK, tmpL );

			// 改行とカラムは指定しては行けない
			if ( _cols > 0 && _rows > 0 ) {
				String eTxt = "[実装の問題]HTMLタグ[checkbox]のcolsとrowsは同時に指定はできません";
				String help = "(colsかrowsの何れか一方のみ設定してください)";
				throw new WebException( eTxt + help + " - " + getAddress() );
			}

			// ボディー生成
			ScreenLockIF.READONLY tmpR1 = super.checkReadOnly( tmpD );

			String tmpT = super.getAddress();
			// The client id is used for element ids, while the raw address forms input names.
			String tmpI = USAXCustomTagUtil.conversionClientID( tmpT );

			List<List<String>> tmpB = null;
			switch( (ScreenLockIF.READONLY)tmpR1 ) {
				case READONLY_LABEL:
					// ラベル表示モード
					tmpB = createLabelTag( tmpL, tmpI );
					break;
				case READONLY:
					// ロックモード
					tmpB = createTag( tmpL, tmpI, tmpT, true );
					break;
				default:
					tmpB = createTag( tmpL, tmpI, tmpT, false );
					break;
			}

			if ( tmpB.size() > 0 ) {
				JspWriter jSP = super.pageContext.getOut();

				// With no layout each entry is printed on its own line; otherwise each group
				// becomes an inner div with <br> between entries.
				if ( _cols == -1 && _rows == -1 ) {
					for( List<String> p1: tmpB ) {
						for( String q1: p1 ) {
							jSP.println( q1 );
						}
					}
				}
				else {
					HTMLTag tag1 = new HTMLTag( "div" );
				    tag1.setAttribute( "id", tmpI );
				    tag1.setAttribute( "class", "CHECKBOX" );

					for( List<String> p1: tmpB ) {
						HTMLTag tag2 = new HTMLTag( "div" );
						for( String q1: p1 ) {
							tag2.addPlainValue( q1 );
							tag2.addPlainValue( "<br>" );
						}
						tag1.addPlainValue( tag2.toString() );
					}
					tag1.addPlainValue( "<br>" );
					jSP.println( tag1.toString() );
				}
				// プログラム用列表示処理
				int tmpJ = this.getJoinRows();
				int tmpC = this.getRow();
			    // Inside a list with joined rows, a join command is written for this row.
			    if ( 1 < tmpJ ) {
			    	jSP.print( USAXCustomTagUtil.createListJoinCmd( tmpT, tmpC, tmpJ ) );
			    	return( SKIP_BODY );
			    }
			}
		}
		catch ( Exception pmE ) {
			throw new JspException( "出力の編集でエラーが発生", pmE );
		}
		return( SKIP_BODY );
	}

	///////////////////////
	protected void clear() {
		// Resets to null target and handler, keys "label" and "value", and -1 counts.
		this.setOnChange( null );
		this.setTarget( null );
		this.setLabel( null );
		this.setValue( null );
		this.setCols( -1 );
		this.setRows( -1 );
	}

	////////////////////
	public CheckTag () {
		super();
		this.clear();
	}

	////////////////////
	private List<List<String>> createLabelTag( ListBeanIF pmTarget, String pmCode ) throws USAXException {
		AttributeResourceIF tmpA = AttributeResourceFactory.get();
		List<List<String>> tmpR = new ArrayList<List<String>>();
		List<String> tmpX = null;
		StringBuilder tmpS = new StringBuilder();
		String tmpV = super.getCss();
		HTMLTag tmpT = null;
		int idx = 0;
		for( int i = 0; i < pmTarget.getSize(); i++ ) {
			ListBeanIF.SubListBeanIF p1 = pmTarget.get( i );

			// idx is the target group; a new group is created when idx is past the end.
			if ( tmpR.size() - 1 < idx ) {
				tmpX = new ArrayList<String>();
				tmpR.add( tmpX );
			}
			else {
				tmpX = tmpR.get( idx );
			}

			// SPAN
			tmpT = new HTMLTag( "span" );
			tmpT.setAttribute( "id", "LABEL_" + pmCode );
			if ( tmpV != null ) {
				tmpT.setAttribute( "class", tmpV );
			}

			if ( p1.getString( "SELECTED" ) == null ) {
				// 選択されていない場合
				if ( _cols <= 0 && _rows <= 0 ) {
					continue;
				}

				// 改行を設定している場合はボックスを表示
				if ( tmpA.hasAttribute( "USAX_CHECKBOX_NOT_SELECTED_SYMBOL" ) ) {
					AttributeResourceIF.AttributeIF tmpC = tmpA.getAttribute( "USAX_CHECKBOX_NOT_SELECTED_SYMBOL" );
					tmpT.setHTMLValue( tmpC.getName() );
				}
				else {
					tmpT.setHTMLValue( "□" );
				}
			}
			else {
				// Replaces the "1" marker with the row's own value.
				p1.setString( "SELECTED", p1.getString( _value ) );
				// 選択されている場合
				if ( tmpA.hasAttribute( "USAX_CHECKBOX_SELECTED_SYMBOL" ) ) {
					AttributeResourceIF.AttributeIF tmpC = tmpA.getAttribute( "USAX_CHECKBOX_SELECTED_SYMBOL" );
					tmpT.setHTMLValue( tmpC.getName() );
				}
				else {
					tmpT.setHTMLValue( "■" );
				}
			}
			tmpT.addHTMLValue( pmTarget.get( i ).getString( this._label ) );

			tmpS.append( tmpT.toString() );

			tmpX.add( tmpS.toString() );
			tmpS.setLength( 0 );
			// 改行
			if ( _cols > 0 ) {
				if ( _cols - 1 <= idx ) {
					idx = 0;
				}
				else {
					idx++;
				}
			}
			if ( _rows > 0 ) {
				// Moves on once the group is full, so with rows 2 items go to groups 0,0,1,1,2.
				if ( _rows <= tmpX.size() ) {
					idx++;
				}
			}
		}
		return( tmpR );
	}

	////////////////////
	private List<List<String>> createTag( ListBeanIF pmTarget, String pmCode, String pmName, boolean pmRead ) throws USAXException {
		List<List<String>> tmpR = new ArrayList<List<String>>();
		List<String> tmpX = null;
        StringBuilder tmpS = new StringBuilder();
		String tmpW = super.getIndex();
		String tmpD = super.getCss();

		try {
			int idx = 0;
        	for( int i = 0; i < pmTarget.getSize(); i++ ) {
			    ListBeanIF.SubListBeanIF tmpB = pmTarget.get( i );
			    // HIDDENの影響を排除するため
			    super.setVisible( true );
			    // 可視条件が設定されている場合は条件を適用
			    if ( tmpB.hasKey( "visibleAuthority" ) ) {
			    	super.setVisibleAuthority( tmpB.getString( "visibleAuthority" ) );
			    }
			    else {
			    	super.setVisibleAuthority( null );
			    }
			    // ロック条件が設定されている場合は条件を適用
			    if ( tmpB.hasKey( "disableAuthority" ) ) {
			    	super.setDisableAuthority( tmpB.getString( "disableAuthority" ) );
			    }
			    else {
			    	super.setDisableAuthority( null );
			    }
			    if ( tmpB.hasKey( "visibleGroupAuthority" ) ) {
			    	super.setVisibleGroupAuthority( tmpB.getString( "visibleGroupAuthority" ) );
			    }
			    else {
			    	super.setVisibleGroupAuthority( null );
			    }
			    if ( tmpB.hasKey( "disableGroupAuthority" ) ) {
			    	super.setDisableGroupAuthority( tmpB.getString( "disableGroupAuthority" ) );
			    }
			    else {
			    	super.setDisableGroupAuthority( null );
			    }

			    if ( super.isVisibility() ) {
				    if ( tmpR.size() - 1 < idx ) {
				    	tmpX = new ArrayList<String>();
				    	tmpR.add( tmpX );
				    }
				    else {
				    	tmpX = tmpR.get( idx );
				    }

		        	// INPUT
		            HTMLTag tag = new HTMLTag( "input" );
		            // Ids and names use the list index i, so they follow list position even when
		            // rows are hidden; the label's for attribute points at this id.
		            tag.setAttribute( "id", pmCode + "-" + i + "-SELECTED" );
		            tag.setAttribute( "name", pmName + "$" + i + "$SELECTED" );
		            tag.setAttribute( "type", "checkbox" );
		            tag.setAttribute( "value", tmpB.getString( _value ) );
		            if ( tmpW != null ) {
		            	tag.setAttribute( "tabIndex", tmpW );
		            }
		            if ( tmpD != null ) {
		            	tag.setAttribute( "class", tmpD );
		            }
		            if ( this._onchange != null ) {
		            	tag.setAttribute( "onchange", HTMLTemplate.conversionCommandText( _onchange, tmpB ) );
		            }

		            // A checked row's SELECTED is set to its value.
		            if ( tmpB.getString( "SELECTED" ) != null ) {
		            	tmpB.setString( "SELECTED", tmpB.getString( _value ) );
		            	tag.setAttribute( "checked", "checked" );
		            }
		            if ( pmRead ) {
		            	tag.setAttribute( "disabled", "disabled" );
		            }
		            tmpS.append( tag.toString() );

		            // LABEL
		            tag = new HTMLTag( "label" );
		            tag.setAttribute( "for", pmCode + "-" + i + "-SELECTED" );
		            tag.setHTMLValue( tmpB.getString( this._label ) );
		            tmpS.append( tag.toString() );

		            tmpX.add( tmpS.toString() );
		            tmpS.setLength( 0 );

					// 改行
					if ( this._cols != -1 ) {
						if ( _cols - 1 <= idx ) {
							idx = 0;
						}
						else {
							idx++;
						}
					}
					if ( this._rows != -1 ) {
						if ( _rows <= tmpX.size() ) {
							idx++;
						}
					}
				}
			}
		}
		catch ( Exception pmE ) {
		    throw new WebException( pmE, "入力項目タグの生成に失敗" );
		}
		return( tmpR );
	}
}
