/*
 * Describes one HTTPS call for HTTPSHandlerFragment: method, URL, extra headers, an optional JSON
 * body and a RequestType tag. The tag is not used to build the request. It travels back inside
 * HTTPSResponseData so the host can tell which call a response belongs to.
 */
package hu.valterix.valterix.network

import org.json.JSONObject

class HTTPSRequestData {

    /**
     * Tags naming which app operation a request serves.
     */
    enum class RequestType {
        RT_LIMITED_EVENTS_DOWNLOAD,
        RT_SEARCH_EVENTS,
        RT_SEARCH_NEWS,
        RT_SEARCH_GALLERIES,
        RT_CALENDAR_EVENTS_DOWNLOAD,
        RT_MY_EVENTS_DOWNLOAD,
        RT_EVENT_DETAILS_DOWNLOAD,
        RT_REGISTER_USER,
        RT_PASSWORD_RESET,
        RT_LOGIN,
        RT_LOGOUT,
        RT_GET_CURRENT_USER,
        RT_DELETE_EVENT,
        RT_ADD_EVENT,
        RT_ADD_GALLERY,
        RT_DELETE_GALLERY,
        RT_RENEW_TOKEN,
        RT_GALLERY_DOWNLOAD,
        RT_NEWS_DOWNLOAD,
        RT_ALL_EVENTS_DOWNLOAD,
        RT_RADIO_NOWPLAYING,
        RT_GET_RADIO_PLAYLIST,
        RT_GET_RADIO_PLAYLIST2,
        RT_GET_RECORDING_DETAILS,
        RT_GET_EVENT_TYPES,
        RT_GET_EVENT_TYPES_ADD_EVENT,
        RT_GET_EVENT_TYPES_MY_EVENTS,
        RT_DOWNLOAD_NUM_OF_LYRICS,
        RT_SEARCH_LYRICS,
        RT_DOWNLOAD_RANDOM_LYRICS,
        RT_DOWNLOAD_QUESTION

    }

    /**
     * Passed to setRequestMethod, normally one of the HTTPMethod values.
     */
    var method: String? = null
    var url: String? = null
    var headers: HashMap<String, String>? = null
    var requestType: RequestType? = null
    /**
     * When set, it is sent as indented UTF-8 JSON with Content-Type application/json.
     */
    var body: JSONObject? = null
}
