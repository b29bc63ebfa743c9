(ns hello
  "Serves a handler on the port in PORT (3000 where unset):
  mvn -q compile clojure:run -Dclojure.script=examples/hello.clj"
  (:import (org.eclipse.jetty.server Server)
           (ralrinor.adapter RequestHandler)))

(defn handler [request]
  {:status  200
   :headers {"Content-Type" "text/plain"}
   :body    (str (name (:request-method request)) " " (:uri request) " " (:query-string request) "\n")})

(let [server (Server. (Integer/parseInt (or (System/getenv "PORT") "3000")))]
  (.setHandler server (RequestHandler. {:handler handler}))
  (.start server)
  (.join server))
