package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.MalformedJsonException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static unnamed.ApiLog.log;

/**
 * Request class for managing all the http request
 * <br>
 * <code>ApiRequest request = new ApiRequest<>(context, ResType.class, path);</code>
 * <br>
 * <code>request.execute();</code>
 */

public class ApiRequest<T> extends AsyncTask<Void, Void, T>{

	/**
	 * Tag to add for log
	 */
	public  static final String TAG = ApiRequest.class.getSimpleName();

	/**
	 * Held weakly so a pending request does not keep an Activity alive. Asset paths need the
	 * context to still be reachable when the background work runs.
	 */
	private WeakReference<Context> contextRef;
	private Type responseType;
	private byte[] payload;
    
    private String path;
    private Map<String, String> headers;
	private Map<String, String> params;
	/**
	 * Copied from the ApiConfig statics when the request is constructed, in milliseconds. Later
	 * config changes only affect requests built afterwards.
	 */
	private int connectTimeout = ApiConfig.connectTimeout,
			readTimeout = ApiConfig.readTimeout;
	private Object errorResponse;
    private RequestCallback listener;

	/**
	 * Payload map for the http form request
	 */
	private Map<String, String> formData;
    private Class errorType;
    private HttpMethod method = HttpMethod.GET;

	/**
	 * 0 means no code has been recorded yet. NO_RESPONSE_CODE means the server never answered.
	 */
	private int responseCode;

	private boolean fixedLengthStreaming = false;

    private String fileParamName;
	private String filePath;
	private String requestUrl = null;

	private ApiConfig.RequestType requestType = ApiConfig.RequestType.FORM_REQUEST;
	private ProgressListener progressListener;

	/**
	 *
     * @param context The context from where the request is executed
	 * @param responseType The response type
     * @param path API Path
     */
	public ApiRequest(Context context, Type responseType, String path) {
		this.contextRef = new WeakReference<>(context);
        this.path = path;
		this.responseType = responseType;
	}
    
    @Override
    protected T doInBackground(Void... params) {
		return executeRequest(params);
    }
    
    /**
     * Executes the http request
     */
    @SuppressWarnings("unused")
	protected T executeRequest(Void...inParams) {

		log(TAG, TAG + " Executing");

		ApiConfig config = ApiConfig.getInstance();

		String baseURL = config.getBaseUrl();

		if (this.params == null) {
			this.params = new HashMap<>();
		}

		// Defaults go in first and per-request params second, so a request value wins on a shared
		// key. Example: defaults {v=1}, request {v=2} gives v=2.
		if (config.getDefaultParams() != null) {
			Map<String, String> params = new HashMap<>();
			params.putAll(config.getDefaultParams());
			params.putAll(this.params);
			this.params = params;
		}

		if (headers == null) {
			headers = new HashMap<>();
		}
		
		// Same merge order as params: per-request headers override configured extra headers.
		if (config.getExtraHeaders() != null) {
			Map<String, String> temp = new HashMap<>();
			temp.putAll(config.getExtraHeaders());
			temp.putAll(headers);
			headers = temp;
		}

		// The status value is the key used to select the part of the response that gets
		// deserialized. A failed reflective lookup keeps the configured value.
		String status = config.getStaticFieldRef();
		if (status != null) {
			try {
				Field field = TypeToken.get(responseType).getRawType().getField(config.getFieldName());
				status = (String) field.get(null);
			} catch (IllegalAccessException | NullPointerException | NoSuchFieldException e) {
			}
		}

		HttpURLConnection connection = null;
		T responseObject = null;
        try {

			// Expected form is "asset:<name>", and the text after the first colon is the asset
			// name. No network is used, and the code is set to 200, so a readable asset reaches onSuccess.
			if (path.startsWith("asset")) {

				String[] parts = path.split(":");

				// Open input File
				AssetManager manager = contextRef.get().getAssets();
				InputStream inputStream = manager.open(parts[1]);

				responseCode = HttpURLConnection.HTTP_OK;

				Gson deserializer = config.getDeserializer();
				responseObject = ApiUtils.parseStream(deserializer, status, responseType, inputStream);

			} else {
				// Paths starting with "http" in any case skip the base URL. buildQuery adds no
				// leading '?', so the path must carry its own separator.
				if (path.length() > 3 && path.substring(0,4).equalsIgnoreCase("http")) {
					requestUrl = path + ApiUtils.buildQuery(params);
				} else {
					// appending the api url with parameters
					requestUrl = baseURL + path + ApiUtils.buildQuery(params);
				}

				log(TAG, "URL: " + requestUrl);

				// opens the connection
				connection = openConnection(new URL(requestUrl));

				// connecting
				connection.connect();

				// get the response code
				responseCode = connection.getResponseCode();
				log(TAG, "Response Code: " + responseCode);

				// read the response stream
				InputStream inputStream = connection.getInputStream();

				Gson deserializer = config.getDeserializer();
				responseObject = ApiUtils.parseResponse(connection, deserializer, status, responseType);
			}

		} catch (MalformedURLException | ProtocolException | MalformedJsonException | JsonSyntaxException
				| JsonIOException | IllegalStateException | NullPointerException e) {
			// A malformed URL, a body that can't be parsed, or an asset context that is gone: no
			// usable response, so onPostExecute reports failure.
			e.printStackTrace();
			responseCode = ApiConfig.NO_RESPONSE_CODE;
		} catch (UnknownHostException | SocketTimeoutException | ConnectException e) {
			// Host not reachable or connection timed out
			e.printStackTrace();
			// Marks the call as unanswered, so onPostExecute reports failure.
			responseCode = ApiConfig.NO_RESPONSE_CODE;

		} catch (IOException e) {
			e.printStackTrace();

			// Response code is 0. No response from the server. So set response code to 'NO_RESPONSE_CODE'
			if (responseCode == 0) {
				responseCode = ApiConfig.NO_RESPONSE_CODE;
			}

			// A connection exists, so the server may have sent an error body. It is read into
			// errorResponse.
			if (connection != null) {
				if (errorType == null) {
					errorType = config.getErrorClass();
				}

				try {
					// Get the error stream
					InputStream inputStream = connection.getErrorStream();
					// Checking gzip enabled or not
					String contentEncoding = connection.getHeaderField("Content-Encoding");

					// Gzip-encoded error bodies are unwrapped according to the Content-Encoding
					// header.
					InputStream errorStream = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip") ? new GZIPInputStream(
							inputStream) : inputStream;

					Gson deserializer = config.getDeserializer();

					// deserializer for JSON de-serialization
					if (deserializer == null) {
						// The fallback registers BOOLEAN_ADAPTER for both Boolean and boolean,
						// matching parseResponse.
						deserializer = new GsonBuilder().registerTypeAdapter(Boolean.class, ApiUtils.BOOLEAN_ADAPTER)
								.registerTypeAdapter(boolean.class, ApiUtils.BOOLEAN_ADAPTER).create();
					}

					InputStreamReader in;

					in = new InputStreamReader(errorStream);
					BufferedReader reader = new BufferedReader(in);

					String line;
					StringBuilder raw = new StringBuilder();
					// Getting the error response
					while ((line = reader.readLine()) != null) {
						raw.append(line);
					}
					reader.close();

					ApiLog.log(TAG, "Error Response : " + raw);

					JsonElement root = new JsonParser().parse(raw.toString());
					// Any non-null errorResponse makes onPostExecute call onFailure, whatever the
					// status code.
					errorResponse = deserializer.fromJson(root.getAsJsonObject(),
							config.getErrorClass());
				} catch (MalformedURLException | ProtocolException | MalformedJsonException
						| JsonParseException | NullPointerException | IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				responseCode = ApiConfig.NO_RESPONSE_CODE;
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Null on every failure path. Callers tell outcomes apart by responseCode and
		// errorResponse.
		return responseObject;
    }

    /**
     * Opens the http connection with the specified {@code URL}
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(method.getMethod());

        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
                log(TAG, key + " = " + headers.get(key));
            }
        }

        log(TAG, "Request Method : " + method.getMethod());

        // Method, timeouts and headers are all set before writePayload opens the output stream,
        // because request properties cannot change once it is open.
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            writePayload(connection);
        }

        return connection;
    }

	/**
	 * Prepare and create the payload before sending the request
	 */
	private void writePayload(HttpURLConnection connection) throws IOException {
		// FORM_REQUEST is the default. setPayload switches to RAW_REQUEST.
		switch (requestType) {
			case FORM_REQUEST:
                // If payload is not specified
                if (formData == null)
                    formData = new HashMap<>();

				// An empty formData map sends an empty body.
				String payload = ApiUtils.buildQuery(formData);
				log(TAG, "Payload[Form]: " + payload);
				OutputStreamWriter writer = new OutputStreamWriter(
						connection.getOutputStream());
				writer.write(payload);
				writer.flush();
				writer.close();
				break;
			case RAW_REQUEST:
                // If payload is not specified
                if (this.payload == null)
                    this.payload = new byte[0];
				log(TAG, "Payload [row] : " + this.payload.length);
				// Must be set before getOutputStream. Without it the whole body may be buffered
				// before sending.
				if (fixedLengthStreaming) {
					connection.setFixedLengthStreamingMode(this.payload.length);
				}
				OutputStream outputStream = connection.getOutputStream();


				// Chunk size is 1% of the payload, with a floor of 1024 bytes. Example: 500,000
				// bytes gives 5,000-byte chunks and 100 writes. 50,000 bytes gives 1,024-byte
				// chunks and 49 writes. An empty payload skips the loop and sends no progress
				// callback.
				int totalByteToWrite = this.payload.length,
						// The byte chunk to write each time
						writeByteChunk = Math.max(1024, totalByteToWrite / 100),
						totalByteWritten = 0;

				while (totalByteWritten < totalByteToWrite) {

					outputStream.write(this.payload, totalByteWritten, Math.min(writeByteChunk, this.payload.length - totalByteWritten));

					// Reports the bytes written before this chunk. The first call reports 0, and
					// the total itself is never reported.
					if (progressListener != null) {
						progressListener.onProgress(totalByteWritten, totalByteToWrite);
					}

					totalByteWritten += Math.min(writeByteChunk, this.payload.length - totalByteWritten);
				}

				outputStream.flush();
				outputStream.close();
				break;
            case MULTIPART_REQUEST:
                // Checked before anything is written to the stream.
                if (fileParamName == null) {
                    throw new NullPointerException("Multipart File is not specified");
                }
                writeMultipart(connection, filePath);
                break;
		}
	}
    
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
        // Runs on the main thread before doInBackground.
        requestUrl= null;
	}

	@Override
	protected void onPostExecute(T object) {
		super.onPostExecute(object);
        if (listener != null) {
            // Success means a status in 200–399 with no parsed error body. Otherwise onFailure
            // receives the error object, which may be null.
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST &&
                    errorResponse == null) {
                listener.onSuccess(ApiRequest.this, responseCode, object);
            } else {
                listener.onFailure(ApiRequest.this, responseCode, errorResponse);
            }
        }
	}

    public RequestCallback getListener() {
        return listener;
    }

    public void setListener(RequestCallback listener) {
        this.listener = listener;
    }

	/**
	 * Returns null when the file does not exist. The buffer is the size of the whole file, one
	 * byte at least. A read error is printed, and the bytes read so far are returned.
	 */
	public static byte[] readFileBytes(String fileName) throws FileNotFoundException {
		byte[] bFile = null;
		File sourceFile = new File(fileName);

		if (sourceFile.exists()) {
			FileInputStream in = new FileInputStream(sourceFile);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[Math.max(1, (int) sourceFile.length())];
			try {
				for (int len; (len = in.read(buffer)) != -1;) {
					bos.write(buffer, 0, len);
                    log(TAG, "read "+len+" bytes,");
                }
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			bFile = bos.toByteArray();
		}

		return bFile;
	}

	/**
	 * Uses the fixed boundary "*****". formData must be non-null here, because this path never
	 * creates it.
	 */
	private void writeMultipart(HttpURLConnection connection, String filePath) throws IOException {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

        DataOutputStream request = new DataOutputStream(connection.getOutputStream());
        // Two CRLFs are written ahead of the first boundary.
        request.writeBytes(lineEnd);
        request.writeBytes(lineEnd);

        // Each formData entry becomes its own text part.
        for (String key : formData.keySet()) {
            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"");
            request.writeBytes(lineEnd);
            request.writeBytes(lineEnd);
            request.writeBytes(formData.get(key));
            request.writeBytes(lineEnd);
        }

        request.writeBytes(twoHyphens + boundary + lineEnd);

        if (fileParamName == null) {
            throw new NullPointerException("File parameter name should not be null");
        }

		File file = new File(filePath);

		if (file == null) {
            throw new FileNotFoundException("File not found");
        }

        String fileName = file.getName();

        // The extension is the text after the last dot, or the whole name if there is no dot.
        // Example: "a.JPG" gives "image/jpeg" and "b.png" gives "image/png".
        String[] temp = fileName.split("\\.");

        String extension = temp[temp.length-1];

        if (extension.equalsIgnoreCase("jpg")) {
            extension = "jpeg";
        }

        String contentType = "image/" + extension;

        request.writeBytes("Content-Disposition: form-data; name=\"" + fileParamName + "\"; filename=\"" + fileName + "\"" + lineEnd);
        request.writeBytes("Content-Type:" + contentType);
        request.writeBytes(lineEnd);
		request.writeBytes(lineEnd);

		byte[] fileData = readFileBytes(filePath);

		// Same 1%/1024-byte chunking and progress rule as raw payloads.
		int totalByteToWrite = fileData.length,
				// The byte chunk to write each time
				writeByteChunk = Math.max(1024, totalByteToWrite / 100),
				totalByteWritten = 0;

		while (totalByteWritten < totalByteToWrite) {
            request.write(fileData, totalByteWritten, Math.min(writeByteChunk, fileData.length - totalByteWritten));

			if (progressListener != null) {
				progressListener.onProgress(totalByteWritten, totalByteToWrite);
			}

			totalByteWritten += Math.min(writeByteChunk, fileData.length - totalByteWritten);
		}

        request.writeBytes(lineEnd);

        // The closing delimiter is "--*****--".
        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();
        request.close();

        connection.connect();
    }

	/**
	 * Sets the parameters. This parameters will be appended to the URL
	 * @param params Parameters map to be for URL
	 */
	public void setParams(Map<String, String> params) {
		// Replaces any earlier map. Null is allowed and becomes an empty map at execution.
		this.params = params;
	}

	/**
	 * Sets the HTTP headers
	 * @param headers HTTP headers
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * Sets the binary payload for the HTTP request
	 * @param payload Binary payload
	 */
	public void setPayload(byte[] payload) {
		// Switches the body to raw bytes. A body is only sent for POST and PUT.
		this.payload = payload;
		requestType = ApiConfig.RequestType.RAW_REQUEST;
	}

	/**
	 * Sets the HTTP method
	 * @param method HTTP method
	 */
	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	/**
	 *
	 * @return {@link Context}
	 */
	public Context getContext() {
		return contextRef.get();
	}
}
