/*
 * Servlet entry point that takes browser GET and POST requests and runs them through a
 * session-held event object. doGet and doPost each call doInitialize to bind the session's
 * UserInfo to the current thread. They then check the request method against the
 * security.request-type setting and hand off to doHandling. doHandling finds or creates the event
 * under the session key "USAX:frame@event", checks authorities, refuses overlapping runs, runs
 * input and the chosen action, and forwards to the next view. Access failures go to timeout, which
 * renders a configured event. Thrown exceptions reach error, which forwards to /_exception.jsp.
 */
package jp.co.fennera.usax.web;

import java.lang.annotation.Annotation;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.web.context.WebUserInfo;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.UserIO;

/**
 * 
 * WebHandler is the access point from Browser to Application.
 * 
 */
public class WebHandler
	extends HttpServlet {

	private static final long serialVersionUID = -2020L;

	static {
		// WebUserInfoの静的初期化(settings.userinfo.class未指定時の登録)を実行
		new WebUserInfo();
	}

	/**
	 * Captured in init and used only by error to look up the dispatcher for the exception page.
	 */
	private ServletContext _servletContext = null;

	/**
	 * . (非 Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config)
			throws ServletException {
		// Must run first: GenericServlet keeps the config here, and getServletContext on the next
		// line reads it from that stored config.
		super.init(config);
		_servletContext = super.getServletContext();
	}

	/**
	 * Puts a UserInfo on the current thread for this request. It reuses the one stored in the
	 * session, or on the session's first request it builds and stores a new one.
	 */
	private void doInitialize(
		HttpServletRequest request,
		HttpSession session) {
		//
		UserContext context = UserContext.get();
		context.clear();
		//
		UserInfo userInfo = (UserInfo)session.getAttribute(UserInfo.CONTEXT_SAVE_KEY);
		// Only the first request of a session reaches this block. Later requests reuse the stored
		// object, so the locale chosen here stays fixed for the session.
		if (userInfo == null) {
			Locale locale = request.getLocale();
			ResourceIF conf = ResourceFactory.get();
			// Configured defaults win over the browser locale. Example: language set to "ja",
			// country unset, request locale en-US gives language "ja", country "US".
			String language = conf.get("locale.default.language");
			String country = conf.get("locale.default.country");
			if (language == null) {
				language = locale.getLanguage();
			}
			if (language == null) {
				language = "en";
			}
			if (country == null) {
				country = locale.getCountry();
			}
			userInfo = UserInfo.getUserInfo();
			userInfo.setLanguage(language);
			userInfo.setCountry(country);
			//
			session.setAttribute(UserInfo.CONTEXT_SAVE_KEY,userInfo);
		}
		// doHandling later reads this back with UserInfo.getUserInfo() for the authority checks.
		UserInfo.setUserInfo(userInfo);
		
		if (userInfo instanceof WebUserInfo) {
			// SetClientIP
			String clientIp = request.getHeader("x-forwarded-for");
			if (clientIp == null || clientIp.length() == 0) {
				clientIp = request.getRemoteAddr();
			}
			((WebUserInfo) userInfo).setClientIP(clientIp);
		}
	}
	
	/**
	 * . (非 Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(
		HttpServletRequest request,
		HttpServletResponse response) {
		// Passing true creates a session when none exists, so doInitialize always gets a non-null
		// session.
		HttpSession session = request.getSession(true);
		//
		this.doInitialize(request,session);
		//
		DebuggerIF log = DebuggerFactory.get();
		log.info("###########################################################################");
		log.info("request-type","POST");
		log.info("###########################################################################");
		log.info("session",session.getId());
		if (request.isRequestedSessionIdFromCookie()) {
			log.info("Requested ID","Cookie");
		}
		if (request.isRequestedSessionIdFromURL()) {
			log.info("Requested ID","URL");
		}
		//
		try {
			ResourceIF conf = ResourceFactory.get();
			// If the setting is missing, p is null and toUpperCase throws; the catch below turns
			// that into the error page.
			String p = conf.get("security.request-type");
			// POST goes on only when the uppercased setting holds a POST token: "POST",
			// "POST|GET", "GET|POST", "POST|" or "|POST". Example: "get|post" becomes "GET|POST"
			// and passes. Every other value logs a warning and returns without writing to the
			// response.
			switch (p.toUpperCase()) {
				case "|GET":
				case "GET|":
					DebuggerFactory.get().warning("指定のリクエスト・タイプは許可されていません(common.propertiesを確認してください)");
					return;
				case "POST|GET":
				case "GET|POST":
				case "POST|":
				case "|POST":
					break;
				case "GET":
					DebuggerFactory.get().warning("指定のリクエスト・タイプは許可されていません(common.propertiesを確認してください)");
					return;
				case "POST":
					break;
				default:
					DebuggerFactory.get().warning("security.request-typeの設定が正しくありません(common.propertiesを確認してください)");
					return;
			}
			//
			this.doHandling(response, request, session);
		} catch (Exception ex) {
			// A failure while showing the error page is only logged, so nothing escapes doPost.
			try {
				this.error(response, request, ex);
			} catch (WebException wr) {
				DebuggerFactory.get().warning("エラー表示用画面への遷移処理に失敗",wr);
			}
		}
	}

	/**
	 * . (非 Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(
		HttpServletRequest request,
		HttpServletResponse response) {
		//
		HttpSession session = request.getSession(true);
		//
		this.doInitialize(request,session);
		//
		DebuggerIF log = DebuggerFactory.get();
		log.info("###########################################################################");
		log.info("request-type","GET");
		log.info("###########################################################################");
		if (request.isRequestedSessionIdFromCookie()) {
			log.info("Requested ID","Cookie");
		}
		if (request.isRequestedSessionIdFromURL()) {
			log.info("Requested ID","URL");
		}
		//
		try {
			ResourceIF conf = ResourceFactory.get();
			String p = conf.get("security.request-type");
			// The mirror of doPost: GET goes on for "GET", "GET|POST", "POST|GET", "|GET" or
			// "GET|", and is refused for POST-only or unknown values.
			switch (p.toUpperCase()) {
				case "POST|GET":
					break;
				case "|GET":
					break;
				case "GET|":
					break;
				case "GET|POST":
					break;
				case "POST|":
					DebuggerFactory.get().warning("指定のリクエスト・タイプは許可されていません(common.propertiesを確認してください)");
					return;
				case "|POST":
					DebuggerFactory.get().warning("指定のリクエスト・タイプは許可されていません(common.propertiesを確認してください)");
					return;
				case "GET":
					break;
				case "POST":
					DebuggerFactory.get().warning("指定のリクエスト・タイプは許可されていません(common.propertiesを確認してください)");
					return;
				default:
					DebuggerFactory.get().warning("security.request-typeの設定が正しくありません(common.propertiesを確認してください)");
					return;
			}
			//
			this.doHandling(response, request, session);
		} catch (Exception ex) {
			try {
				this.error(response, request, ex);
			} catch (WebException wr) {
				DebuggerFactory.get().warning("エラー表示用画面への遷移処理に失敗",wr);
			}
		}
	}

	/**
	 * <pre>
	 * e.g.
	 * doHandling(
	 * 		
	 * 		HttpServletResponse response,HttpServletRequest request,HttpSession session)
	 * </pre>
	 */
	private void doHandling(
		HttpServletResponse response,
		HttpServletRequest request,
		HttpSession session)
			throws WebException {
		//
		UserInfo userInfo = UserInfo.getUserInfo();
		//
		UserIO io = new UserIO(request,response);
		//
		DebuggerIF log = DebuggerFactory.get();
		// Reads the parameter and release the decoding process of engagement
		// memory.
		Map<String,Object> sys = io.preInput();
		// Detect the target event class.
		String frame = (String)sys.get("USAX_FRAME_NAME");
		String event = (String)sys.get("USAX_EVENT_NAME");
		// SESSION scope Key
		String key = new StringBuilder("USAX:").append(frame).append("@").append(event).toString();
		//
		log.debug("Page event Name",event);
		// Acquisition of an instance of the target class.
		EventIF page = null;
		// True only when the event object was created on this request. It decides whether
		// repairInstance runs, whether the object is stored in the session, and whether the reset
		// before begin is skipped.
		boolean init = false;
		try {
			page = (EventIF)session.getAttribute(key);
			if (page == null) {
				log.debug("============================================================");
				log.debug("(！)画面表示に使用されたイベントクラスが取得できません");
				log.debug("============================================================");
				// イベントクラスを生成
				try {
					// Loads the class without running its static initialisers. asSubclass rejects
					// a class that is not an EventIF, and any failure here, including a missing
					// no-arg constructor, shows the timeout page.
					Class<? extends EventIF> c = Class.forName(event, false, WebHandler.class.getClassLoader()).asSubclass(EventIF.class);
					page = c.getConstructor().newInstance();
				} catch (Exception ex) {
					this.timeout(response, request, io);
					return;
				}
				Annotation[] annotation = page.getClass().getAnnotations();
				// スコープの確認
				String scope = null;
				log.debug("スコープの確認");
				if (annotation != null) {
					for (Annotation tmp : annotation) {
						if (tmp instanceof WebAnnotations.PageScope) {
							//
							WebAnnotations.PageScope scp = (WebAnnotations.PageScope)tmp;
							scope = scp.value();
							//
							break;
						}
					}
				}
				// A class with no PageScope annotation, or a blank value, is treated as
				// SESSION-SECURITY. Such an event must already be in the session, so a missing one
				// counts as a timeout.
				if (scope == null || scope.trim().length() == 0) {
					scope = "SESSION-SECURITY";
				} else {
					scope = scope.toUpperCase();
				}
				log.debug(" L ",scope);
				if ("SESSION-SECURITY".equals(scope)) {
					log.debug("============================================================");
					log.debug("[ERROR]SESSIONにイベントが存在しません");
					log.debug("============================================================");
					this.timeout(response, request, io);
					return;
				}
				//
				log.debug("============================================================");
				log.debug("イベントクラスを生成して処理を継続");
				log.debug("============================================================");
				// 利用可能フレーム設定
				page.setFrame(frame);
				// Only events whose scope allows creation get this far.
				init = true;
			}
			
			request.setAttribute(EventIF.REQUESTKEY_CURRENT_EVENT,page);
			
			// ==============================================================================
			// 権限の確認
			// ==============================================================================
			log.debug("権限の確認");
			AttributeResourceIF attr = page.getAttributeResource();
			// Authority names come from the event's attribute resource under
			// "event@GroupAuthority" and "event@Authority". The group check runs first, and
			// failing either shows the timeout page.
			if (attr.hasAttribute(event + "@GroupAuthority")) {
				String auth = attr.getAttribute(event + "@GroupAuthority").getName();
				// グループ権限を保有しているか？
				if (!userInfo.hasGroupAuthority(auth)) {
					log.debug("============================================================");
					log.debug("[ERROR]所属権限を有していない",auth);
					log.debug("============================================================");
					this.timeout(response, request, io);
					return;
				}
			}
			if (attr.hasAttribute(event + "@Authority")) {
				String auth = attr.getAttribute(event + "@Authority").getName();
				if (!userInfo.hasAuthority(auth)) {
					log.debug("============================================================");
					log.debug("[ERROR]権限を有していない",auth);
					log.debug("============================================================");
					this.timeout(response, request, io);
					return;
				}
			}
			//
			if (init) {
				log.debug("イベントクラスを初期化");
				page.repairInstance();
				session.setAttribute(key,page);
			}
		} catch (Exception ex) {
			// This also wraps a WebException thrown by timeout; doGet and doPost then route it to
			// the error page.
			throw new WebException(ex,"初期処理に失敗");
		}
		/*
		 * Determines whether the event may start. An event that is still open indicates a duplicate request
		 * (e.g. a double-click); the second request is refused.
		 */
		log.debug("実行可否の確認");
		try {
			// The lock is the session-shared event instance. An event that is not closed is still
			// between begin and close for another request of the same session, such as a double
			// click.
			synchronized (page) {
				if (page.isClosed()) {
					// Establish the close state.
					// It can be avoided duplicate boot.
					if (!init) {
						// A reused instance still carries rewrites, a next page and messages from
						// its previous request; these are reset before it starts again.
						page.getPageCtrl().clearRewrite();
						page.setNextPage(null);
						page.getMessage().clear();
					}
					page.begin();
				} else {
					// Indicates double-boot phenomenon.
					MessageIF msg = page.getMessage();
					// Adds message COM9002 and returns without forwarding this duplicate request.
					msg.addError(msg.getMessageResource().get("COM9002"));
					//
					return;
				}
			}
		} catch (Exception ex) {
			throw new WebException(ex,"二重起動の確認中に例外が発生しました");
		}
		try {
			// apply user io
			page.setUserIO(io);
			// exec phase input
			page.input();
		} catch (UnsupportedOperationException wr) {
			this.timeout(response, request, io);
			return;
		} catch (Exception ex) {
			throw new WebException(ex,"入力値の読込み中に例外が発生しました");
		} finally {
			try {
				// Runs whether or not input succeeds, so the event is closed again before run
				// executes and before the next request's isClosed check.
				page.close();
			} catch (Exception wr) {
				log.warning("Transactionのクローズ処理時にエラーが発生",wr);
			}
		}
		// 次ビューの注入
		String path = null;
		try {
			// The returned string picks the action. Prefixes are matched case-insensitively but
			// the remainder keeps its case. Example: "nextview:/a.jsp" gives path "/a.jsp", and
			// run is not called.
			String exec = page.getEvent();
			if (exec != null) {
				page.setBackPage(page);
				//
				if (exec.toUpperCase().startsWith("NEXTVIEW:")) {
					//
					path = exec.substring("NEXTVIEW:".length());
				} else if (exec.toUpperCase().startsWith("REWRITE:")) {
					String tmp = exec.substring("REWRITE:".length());
					page.getPageCtrl().addRewrite(tmp);
				} else if (exec.toUpperCase().equals("BTN_BACK")) {
					//
					EventIF back = page.getInitialBackPage();
					back.setBackPage(page);
					page.setNextPage(back);
				} else {
					page.setUserIO(io);
					page.run();
				}
			}
		} catch (Exception ex) {
			throw new WebException(ex,"処理中に例外が発生しました");
		}
		// POST Procedure might have performed a Download or so.
		if (response.isCommitted()) {
			return;
		}
		//
		try {
			EventIF next = page;
			if (path == null) {
				// メッセージ表示状態の確認
				MessageIF msg = page.getMessage();
				// The next page is taken only when no error message is pending. It is stored under
				// a key built from its own frame and class name, which is the key a later request
				// naming that event will look up.
				if (!msg.hasError() && page.getNextPage() != null) {
					next = page.getNextPage();
					//
					key = new StringBuilder("USAX:").append(next.getFrame()).append("@").append(next.getClass().getName()).toString();
					// session の更新
					session.setAttribute(key,next);
				}
				//
				path = next.getPage();
			}
			// Thrown inside this try, so the catch below rewraps it together with the null path.
			if (path == null) {
				throw new WebException("[実装の問題]遷移先の設定がありません(AttributeのDefaultPageの設定を確認してください)");
			}
			request.getRequestDispatcher(path).forward(request, response);
		} catch (Exception ex) {
			String eTxt = "[実装の問題]指定の画面に遷移できません";
			String help = "(Download途中にエラーが発生した場合、もしくは遷移先の画面を確認してください)";
			throw new WebException(ex,eTxt + help + " - " + path);
		}
	}

	/**
	 * <pre>
	 * e.g.
	 * timeout(
	 * 
	 * 		HttpServletResponse response,HttpServletRequest request,UserIO userIO)
	 * </pre>
	 */
	private void timeout(
		HttpServletResponse response,
		HttpServletRequest request,
		UserIO userIO)
			throws WebException {
		//
		ResourceIF conf = ResourceFactory.get();
		// Names the EventIF class used as the timeout screen. A fresh instance is created on each
		// call and never stored in the session.
		String timeout = conf.get("session.timeout.event");
		if (timeout == null || timeout.length() == 0) {
			String eMsg = "[実装の問題]Sessionタイムアウトの処理クラスが未設定です";
			String help = "(common.propertiesのsession.timeout.eventを確認してください)";
			throw new WebException(eMsg + help);

		}
		//
		try {
			// The event runs begin, page_load and commit; the view is then taken from its next
			// page, so a null next page throws and is wrapped below.
			EventIF page = (EventIF)Class.forName(timeout).getConstructor().newInstance();
			//
			try {
				page.setUserIO(userIO);
				//
				page.begin();
				page.page_load();
				page.commit();
			} finally {
				// Clears the IO and closes the event even when page_load or commit fails.
				page.setUserIO(null);
				page.close();
			}
			//
			request.setAttribute(EventIF.REQUESTKEY_CURRENT_EVENT,page);
			//
			page = page.getNextPage();
			//
			request.getRequestDispatcher(page.getPage()).forward(request, response);
		} catch (Exception ex) {
			String eMsg = "[実装の問題]Sessionタイムアウトの処理クラスの起動に失敗しました";
			String help = "(common.propertiesのsession.timeout.eventを確認してください)";
			throw new WebException(ex,eMsg + help);
		}
	}

	/**
	 * <pre>
	 * e.g.
	 * error(
	 * 
	 * 		HttpServletResponse response,HttpServletRequest request,Exception exception)
	 * </pre>
	 */
	private void error(
		HttpServletResponse response,
		HttpServletRequest request,
		Exception exception)
			throws WebException {
		try {
			// A null exception removes any earlier attribute. A non-WebException is wrapped, so
			// the exception page always receives a WebException or nothing.
			if (exception == null) {
				request.removeAttribute("usax.exception");
			} else {
				if (exception instanceof WebException) {
					request.setAttribute("usax.exception",exception);
				} else {
					String eTxt = "画面リクエストの処理中にエラーが発生しました";
					String help = "(発生したエラー内容を確認してください)";
					request.setAttribute("usax.exception", new WebException(exception,eTxt + help));
				}
			}
			//
			this._servletContext.getRequestDispatcher("/_exception.jsp").forward(request, response);
		} catch (Throwable ex) {
			// Catches Throwable, so even an Error during the forward is reported to the caller as
			// a WebException.
			String eTxt = "エラー画面に遷移できません";
			String help = "(Download途中にエラーが発生した場合、もしくはエラー画面を確認してください)";
			throw new WebException(ex,eTxt + help + " - " + "/_exception.jsp");
		}
	}
}
