(ns ralrinor.instrumented-jetty-test
  (:require [clojure.test :refer [deftest is testing]]
            [ralrinor.instrumented-jetty :as ij])
  (:import (java.io ByteArrayInputStream File)
           (java.net InetSocketAddress URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse$BodyHandlers)
           (org.eclipse.jetty.server Server)
           (ralrinor.adapter RequestHandler)))

(defn- serve
  "Runs f with the base URI of a Jetty Server on a free port of 127.0.0.1 whose handler is a
  RequestHandler built with {:handler handler}."
  [handler f]
  (let [server (doto (Server. (InetSocketAddress. "127.0.0.1" 0))
                 (.setHandler (RequestHandler. {:handler handler}))
                 (.start))]
    (try
      (f (str "http://127.0.0.1:" (.getLocalPort (first (.getConnectors server)))))
      (finally (.stop server)))))

(defn- send! [^HttpRequest request]
  (.send (HttpClient/newHttpClient) request (HttpResponse$BodyHandlers/ofString)))

(deftest handler-serves-ring-maps-over-jetty
  (let [seen (atom [])
        handler (fn [request]
                  (swap! seen conj (assoc request :body (slurp (:body request))))
                  {:status 201 :headers {"X-Multi" ["a" "b"] "X-One" "c"} :body "done"})]
    (serve handler
           (fn [base]
             (let [get-response (send! (-> (HttpRequest/newBuilder (URI. (str base "/greet?name=ada")))
                                           (.header "X-Twice" "1")
                                           (.header "X-Twice" "2")
                                           (.build)))
                   post-response (send! (-> (HttpRequest/newBuilder (URI. (str base "/submit")))
                                            (.header "Content-Type" "text/plain; charset=UTF-8")
                                            (.POST (HttpRequest$BodyPublishers/ofInputStream
                                                    #(ByteArrayInputStream. (.getBytes "payload"))))
                                            (.build)))
                   [get-request post-request] @seen]
               (testing "request maps"
                 (is (= {:server-name "127.0.0.1" :remote-addr "127.0.0.1" :uri "/greet"
                         :query-string "name=ada" :scheme :http :request-method :get
                         :protocol "HTTP/1.1" :content-type nil :content-length 0
                         :character-encoding nil :body ""}
                        (dissoc get-request :server-port :headers)))
                 (is (= (.getPort (URI. base)) (:server-port get-request)))
                 (is (= "1,2" (get-in get-request [:headers "x-twice"])))
                 (is (= {:uri "/submit" :query-string nil :request-method :post
                         :content-type "text/plain; charset=UTF-8" :content-length nil
                         :character-encoding "UTF-8" :body "payload"}
                        (select-keys post-request [:uri :query-string :request-method :content-type
                                                   :content-length :character-encoding :body]))))
               (testing "response map"
                 (doseq [response [get-response post-response]]
                   (is (= 201 (.statusCode response)))
                   (is (= ["a" "b"] (.allValues (.headers response) "X-Multi")))
                   (is (= ["c"] (.allValues (.headers response) "X-One")))
                   (is (= "done" (.body response))))))))))

(deftest response-body-kinds
  (let [closed (atom false)
        stream (proxy [ByteArrayInputStream] [(.getBytes "from a stream")]
                 (close [] (reset! closed true)))
        file (doto (File/createTempFile "body" ".txt") (.deleteOnExit) (spit "from a file"))
        bodies {"/seq" (list "a" 1 :b) "/stream" stream "/file" file "/none" nil}]
    (serve (fn [request] {:status 200 :body (bodies (:uri request))})
           (fn [base]
             (let [body-of #(.body (send! (.build (HttpRequest/newBuilder (URI. (str base %))))))]
               (is (= "a1:b" (body-of "/seq")))
               (is (= "from a stream" (body-of "/stream")))
               (is @closed)
               (is (= "from a file" (body-of "/file")))
               (is (= "" (body-of "/none"))))))))

(deftest unbound-handle-throws
  (let [handler (RequestHandler. {:handler identity})]
    (with-redefs [ij/-handle (clojure.lang.Var$Unbound. #'ij/-handle)]
      (is (thrown-with-msg? UnsupportedOperationException #"-handle not defined"
                            (.handle handler "/" nil nil nil))))))
