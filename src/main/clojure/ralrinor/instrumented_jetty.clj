(ns ralrinor.instrumented-jetty
  "The functions behind ralrinor.adapter.RequestHandler. Each method of the handler calls the
  function here named for it with a leading -, or Jetty's own where that Var is unbound. The
  handler is a function of a request map that returns a response map, as in the Ring SPEC."
  (:require [clojure.java.io :as io]
            [clojure.string :as str])
  (:import (java.io File InputStream)
           (javax.servlet.http HttpServletRequest HttpServletResponse)
           (org.eclipse.jetty.server Request)
           (ralrinor.adapter RequestHandler)))

(defn- -init [options]
  [[] (:handler options)])

(defn- request-headers [^HttpServletRequest request]
  (into {} (for [name (enumeration-seq (.getHeaderNames request))]
             [(str/lower-case name) (str/join "," (enumeration-seq (.getHeaders request name)))])))

(defn- request-map [^HttpServletRequest request]
  {:server-port        (.getServerPort request)
   :server-name        (.getServerName request)
   :remote-addr        (.getRemoteAddr request)
   :uri                (.getRequestURI request)
   :query-string       (.getQueryString request)
   :scheme             (keyword (.getScheme request))
   :request-method     (keyword (str/lower-case (.getMethod request)))
   :protocol           (.getProtocol request)
   :headers            (request-headers request)
   :content-type       (.getContentType request)
   :content-length     (let [length (.getContentLengthLong request)] (when (>= length 0) length))
   :character-encoding (.getCharacterEncoding request)
   :body               (.getInputStream request)})

(defn- write-body [^HttpServletResponse response body]
  (cond
    (string? body) (.print (.getWriter response) ^String body)
    (seq? body) (let [writer (.getWriter response)]
                  (doseq [chunk body] (.print writer (str chunk))))
    (instance? File body) (io/copy ^File body (.getOutputStream response))
    (instance? InputStream body) (with-open [^InputStream in body]
                                   (io/copy in (.getOutputStream response)))))

(defn- write-response [^HttpServletResponse response {:keys [status headers body]}]
  (when status
    (.setStatus response (int status)))
  (doseq [[name value] headers
          value (if (string? value) [value] value)]
    (.addHeader response name value))
  (write-body response body))

(defn- -handle [^RequestHandler this target ^Request base-request request response]
  (write-response response ((.handler this) (request-map request)))
  (.setHandled base-request true))
