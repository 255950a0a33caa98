package unnamed;

public enum HttpMethod {
    GET,
    POST,
    PUT;

    /**
     * The name HttpURLConnection.setRequestMethod takes.
     */
    public String getMethod() {
        return name();
    }
}
