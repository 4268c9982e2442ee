/*
 * Provides the shared base for CRWS requests and replies. CrwsParam builds the request URI from a
 * fixed prefix plus each subclass's path segments and query parameters, supplies one shared HTTP
 * client and the status rules, and routes parsed JSON and failures to the subclass's parseResult
 * and createErrorResult. CrwsResult keeps the originating param, its error and the elapsedRealtime
 * at creation, and counts as complete for one minute. CrwsError turns exceptionCode and
 * exceptionMessage in a reply into a task error, or into BaseError.OK when both are empty. A
 * result's save writes param, error and timestamp before any subclass data, and the reading
 * constructor reads them back in that order.
 */
package com.ralnobex.public_transport.crws;

import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiBase.IApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.task.TaskErrors.BaseError;
import com.ralnobex.public_transport.lib.task.TaskErrors.ITaskError;
import com.ralnobex.public_transport.lib.task.TaskErrors.TaskError;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.public_transport.lib.task.ws.WsBase.IWsParam;
import com.ralnobex.public_transport.lib.task.ws.WsBase.IWsResult;
import com.ralnobex.public_transport.lib.task.ws.WsBase.WsResult;
import com.ralnobex.public_transport.lib.task.ws.WsBase.WsUriJsonParam;
import com.ralnobex.public_transport.lib.utils.JSONUtils;
import com.ralnobex.public_transport.lib.utils.LogUtils;
import com.ralnobex.utils.SecretsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsBase
{
	public interface ICrwsParam extends IWsParam, IApiParcelable
	{
		/**
		 * Interface fields are implicitly static final, so this value is fetched once, when the
		 * interface is initialized, and is shared by every param; getUri sends it as the userId
		 * query parameter.
		 */
		String userId = SecretsManager.getInstance().getFourthSecret();
	}

	public interface ICrwsResult extends IWsResult, IApiParcelable
	{
	}

	public interface ICrwsContext extends ITaskContext
	{
	}

	/**
	 * Maps the context id through CrwsUtils.getLangId and returns that number as a decimal string,
	 * which getUri sends as lang.
	 */
	public static synchronized String getLangCode(ICrwsContext context)
	{
		return Integer.toString(CrwsUtils.getLangId(context.getId()));
	}

	public static abstract class CrwsParam extends WsUriJsonParam implements ICrwsParam
	{
		/**
		 * Static and shared, so getKey gives the same key for every subclass and every instance.
		 */
		public static String taskName = CrwsParam.class.getSimpleName();

		protected String getBaseUrl()
		{
			// The system property crws.url overrides the default base, and path segments are
			// appended after any path it already has.
			return System.getProperty("crws.url", "https://crws-api.example/");
		}

		@Override
		protected String getUri(ITaskContext context, ITask task)
		{
			ICrwsContext crwsContext = (ICrwsContext) context;
			// Base URL plus api, TR_Izmir and the subclass segments gives, for example,
			// base/api/TR_Izmir/globalListItems/4?mask=...&maxCount=...; HashMap fixes no order
			// for the query parameters.
			ArrayList<String> pathSegments = buildPathSegments(crwsContext, task);
			HashMap<String, String> params = new HashMap<String, String>();
			// userId and lang go in before addQueryParams, so a subclass that puts the same key
			// replaces them.
			params.put("userId", userId);
			params.put("lang", getLangCode(crwsContext));
			addQueryParams(crwsContext, task, params);

			Uri.Builder uriBuilder = Uri.parse(getBaseUrl()).buildUpon();
			for (String pathSegment : pathSegments)
			{
				uriBuilder.appendPath(pathSegment);
			}
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
			Uri requestUri = uriBuilder.build();
			// the query carries the user id, so only the path is logged
			LogUtils.debug(CrwsParam.class.getSimpleName(), requestUri.getPath());
			return requestUri.toString();
		}

		protected abstract void addPathSegments(ICrwsContext context, ITask task, List<String> pathSegments);

		protected abstract void addQueryParams(ICrwsContext context, ITask task, Map<String, String> params);

		/**
		 * Failures reported by the task layer and createWsResult both end in the subclass's
		 * createErrorResult, so every failure path yields the same typed result.
		 */
		@Override
		public ICrwsResult handleError(ITaskContext context, ITask task, ITaskError error)
		{
			return createErrorResult((ICrwsContext) context, task, error);
		}

		public abstract ICrwsResult createErrorResult(ICrwsContext context, ITask task, ITaskError error);

		@Override
		public IWsResult createWsResult(ITaskContext context, ITask task, ITaskError error)
		{
			return createErrorResult((ICrwsContext) context, task, error);
		}

		@Override
		protected ICrwsResult parseJson(ITaskContext context, ITask task, JSONObject json) throws JSONException
		{
			return parseResult((ICrwsContext) context, task, json);
		}

		protected abstract ICrwsResult parseResult(ICrwsContext context, ITask task, JSONObject json) throws JSONException;

		/**
		 * Every request path starts with api and TR_Izmir; subclasses only append after these.
		 */
		protected ArrayList<String> buildPathSegments(ICrwsContext context, ITask task)
		{
			ArrayList<String> path = new ArrayList<String>();
			path.add("api");
			path.add("TR_Izmir");
			addPathSegments(context, task, path);
			return path;
		}

		@Override
		public String getKey(ITaskContext context)
		{
			return taskName;
		}

		@Override
		protected boolean isCancellable()
		{
			return false;
		}

		@Override
		protected int getRetryCount(ITaskContext context, ITask task)
		{
			return 1;
		}

		@Override
		protected boolean acceptsGzip(ITaskContext context, ITask task)
		{
			return true;
		}

		private static HttpClient httpClient;

		/**
		 * Built lazily under the class lock on the first call and then shared by all params;
		 * timeouts come from getTimeout() when the client is built and stay fixed after that, and
		 * SingleClientConnManager serves one connection at a time.
		 */
		@Override
		protected HttpClient getHttpClient(ITaskContext context, ITask task, int timeout)
		{
			synchronized (CrwsParam.class)
			{
				if (httpClient == null)
				{
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

					BasicHttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					HttpConnectionParams.setConnectionTimeout(params, getTimeout());
					HttpConnectionParams.setSoTimeout(params, getTimeout());

					SingleClientConnManager connMgr = new SingleClientConnManager(params, schemeRegistry);
					httpClient = new DefaultHttpClient(connMgr, params);
				}
				return httpClient;
			}
		}

		@Override
		protected boolean isSuccessStatus(int statusCode)
		{
			// Status 500 is accepted in addition to what super accepts; the result constructors
			// then read exceptionCode and exceptionMessage from the JSON body to decide failure.
			return statusCode == 500 || super.isSuccessStatus(statusCode);
		}

		// --- Parcelable
		@Override
		public int describeContents()
		{
			return ApiParcelable.defaultDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			ApiParcelable.writeToParcel(CrwsParam.this, dest, flags);
		}
		// ENDOF Parcelable
	}

	public static abstract class CrwsResult<T extends ICrwsParam> extends WsResult<T> implements ICrwsResult
	{
		/**
		 * Set from elapsedRealtime when a result is built from JSON or an error, and restored from
		 * stored data otherwise, so a rebuilt result keeps its original age.
		 */
		private final long createdRealtime;

		public CrwsResult(T originatingParam, ITaskError error)
		{
			super(originatingParam, error);
			createdRealtime = SystemClock.elapsedRealtime();
		}

		public CrwsResult(T originatingParam, JSONObject resultJsonObject)
		{
			super(originatingParam, CrwsError.parseError(resultJsonObject));
			createdRealtime = SystemClock.elapsedRealtime();
		}

		@Override
		public boolean isTransient()
		{
			return this.getError().isTransient();
		}

		@Override
		public boolean isComplete()
		{
			// Complete while fewer than 60,000 ms have passed: a result created at 100000 ms stays
			// complete up to 159999 ms and stops at 160000; Math.abs also treats a timestamp later
			// than now by its distance.
			return Math.abs(SystemClock.elapsedRealtime() - createdRealtime) < 1 * 60 * 1000;
		}

		// --- Parcelable
		@Override
		public int describeContents()
		{
			return ApiParcelable.defaultDescribeContents();
		}

		@Override
		public void save(ApiDataOutput output, int flags)
		{
			// The order param, error, timestamp must match CrwsResult(ApiDataInput); subclasses
			// write their own data after this.
			output.writeWithName((IApiParcelable) getParam(), flags);
			output.writeWithName(getError(), flags);
			output.writeLong(createdRealtime);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			ApiParcelable.writeToParcel(this, dest, flags);
		}

		public CrwsResult(ApiDataInput input)
		{
			// The param and then the error are read in the same order save wrote them, before the
			// timestamp.
			super(input.readWithName(), input.readWithName());
			this.createdRealtime = input.readLong();
		}
		// ENDOF Parcelable
	}

	public static class CrwsError extends TaskError
	{
		public static final ApiCreator<CrwsError> CREATOR = new ApiCreator<CrwsError>()
		{
			@Override
			public CrwsError create(ApiDataInput input)
			{
				return new CrwsError(input);
			}

			@Override
			public CrwsError[] newArray(int size)
			{
				return new CrwsError[size];
			}
		};

		private final String exceptionCode;
		private final String exceptionMessage;

		public CrwsError(String exceptionCode, String exceptionMessage)
		{
			this.exceptionCode = exceptionCode;
			this.exceptionMessage = exceptionMessage;
		}

		@Override
		public CharSequence getMessage(ITaskContext context)
		{
			// The exception message is parsed as HTML and returned as styled text; the code is not
			// shown.
			return Html.fromHtml(exceptionMessage);
		}

		public static ITaskError parseError(JSONObject jsonObject)
		{
			String exceptionCode = JSONUtils.optString(jsonObject, "exceptionCode");
			String exceptionMessage = JSONUtils.optString(jsonObject, "exceptionMessage");
			// OK is returned only when both fields are empty or absent; one non-empty field is
			// enough, so a code with no message still yields a CrwsError.
			if (TextUtils.isEmpty(exceptionCode) && TextUtils.isEmpty(exceptionMessage))
			{
				return BaseError.OK;
			}
			return new CrwsError(exceptionCode, exceptionMessage);
		}

		// Parcelable
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			// This order must match CrwsError(ApiDataInput): code, then message.
			output.writeString(exceptionCode);
			output.writeString(exceptionMessage);
		}

		public CrwsError(ApiDataInput input)
		{
			exceptionCode = input.readString();
			exceptionMessage = input.readString();
		}
		// ENDOF Parcelable
	}
}
