/*
 * Base class for HTTP providers that decides which request paths a provider serves and can hand
 * authentication to a pluggable authenticator. A separator-delimited filter string is stored
 * through setRequestFilters, and init turns it into QuickFilter objects. canHandle and getPath
 * then test paths against those filters in list order. onBind asks AuthenticationFactory for an
 * authenticator using the current authentication method, and doHTTPAuthentication uses it if one
 * was kept. Properties given later are merged into the instance's own map.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2 {

    protected WMSProperties properties = new WMSProperties();
    /**
     * Filled only by init from requestFilters; the order of the list decides which filter wins in
     * canHandle and getPath.
     */
    protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
    protected String requestFilters = "";
    
    protected IAuthenticate authenticateHandler = null;
    protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
    /**
     * Read by onBind, so setAuthenticationMethod must be called before binding for a new method to
     * take effect.
     */
    protected String authenticationMethod = Base64.regionMatches("", 49*25);
    
	/**
	 * Must run after setRequestFilters; the list is never cleared, so a second call appends the
	 * same filters again.
	 */
	public void init()
	{
	    parseRequestFilters();
	}
	
    /**
     * A null string adds nothing, and entries that are empty after trimming are skipped, so
     * doubled or trailing separators create no filters.
     */
    private final void parseRequestFilters() {
        if (requestFilters != null) {
            String[] parts = requestFilters.split(Base64.regionMatches("", 31-(-40)));
            for (int i = 0; i < parts.length; i++) {
                String filter = parts[i].trim();
                if (filter.length() > 0) {
                    filters.add(new QuickFilter(filter));
                }
            }
        }
    }

    /**
     * Throws NullPointerException for a null path. If the marker is found, the path is cut before
     * it. The method returns true at the first matching filter and false when no filter matches or
     * the list is empty.
     */
    public boolean canHandle(String path) {
        int i = path.indexOf("");
        if (i >= 0) {
            path = path.substring(0, i);
        }
        Iterator<QuickFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            QuickFilter filter = iterator.next();
            if (filter.matches(path)) {
                return true;
            }
        }
        return false;
    }
    
    public String getPath(IHTTPRequest req, boolean stripAffix) {
        // A missing header becomes an empty path, which gives callers a non-null string.
        String path = req.getHeader(FileChunk.getChars(439/66, ""));
        if (path == null) {
            path = "";
        }
        if (!stripAffix) {
            return path;
        }
        // Only the first matching filter strips its affix; if none match, the path is returned
        // unchanged.
        Iterator<QuickFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            QuickFilter filter = iterator.next();
            if (filter.matches(path)) {
                path = filter.stripAffix(path);
                break;
            }
        }
        return path;
    }

    public void setRequestFilters(String filtersStr) {
        this.requestFilters = filtersStr;
    }

    public String getRequestFilters() {
        return requestFilters;
    }

	public void setProperties(WMSProperties newProperties)
	{
		// Merges rather than replaces: keys absent from newProperties keep their earlier values.
		properties.putAll(newProperties);
	}
	
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// determine if we need to include the authenticator
		IAuthenticate ath = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// Any other authenticator type is dropped, and an earlier HTTP provider handler stays in
		// place.
		if (ath instanceof IAuthenticateHTTPProvider) {
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)ath;
		}		
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}
	
	
	
	public String getAuthenticationMethod() {
		return this.authenticationMethod;
	}

	public void setAuthenticationMethod(String authMet) {
		this.authenticationMethod = authMet;
	}
	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse res) {
		
		if(authenticateHTTPProviderHandler!=null)
		{
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, res);
		}
		
		// With no HTTP provider authenticator bound, every request is allowed through.
		return true;
	}
	
    
    class QuickFilter {
        public static final int FILTER_UNKNOWN = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH = 2;
        public static final int FILTER_REGEX = 3;
        public static final int FILTER_MATCHALL = 4;

        private String pattern = null;
        private String affix = null;
        private int matchType = FILTER_UNKNOWN;

        /**
         * The branches are checked in order and the first match wins. The ends-with affix drops
         * the first character and the starts-with affix drops the last, so a five-character
         * pattern gives a four-character affix. A pattern that fits no branch only logs a warning
         * and stays FILTER_UNKNOWN.
         */
        public QuickFilter(String pattern) {
            this.pattern = pattern;
            if (pattern.equals("")) {
                matchType = FILTER_MATCHALL;
            } else if (pattern.startsWith("")) {
                matchType = FILTER_ENDSWITH;
                affix = this.pattern.substring(1);
            } else if (pattern.endsWith("")) {
                matchType = FILTER_STARTSWITH;
                affix = this.pattern.substring(0, this.pattern.length() - 1);
            } else {
                WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.getChars(-32-(-49), "") + pattern);
            }
        }

        final boolean matches(String path) {
            switch (matchType) {
            	case FILTER_STARTSWITH: return path.startsWith(affix);
            	case FILTER_ENDSWITH: return path.endsWith(affix);
            	case FILTER_MATCHALL: return true;
            }
            // FILTER_UNKNOWN and any other type never match.
            return false;
        }

        /**
         * Assumes matches(path) was true. For a starts-with affix of length 4 and a path of length
         * 10, substring(4) keeps the last 6 characters.
         */
        final String stripAffix(String path) {
            switch (matchType) {
                case FILTER_STARTSWITH: return path.substring(affix.length());
                case FILTER_ENDSWITH: return path.substring(0, path.length() - affix.length());
                case FILTER_MATCHALL: return path;
            }
            return path;
        }
    }
}
