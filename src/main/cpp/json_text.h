// Small JSON text builder for the native layer. Every string goes through escapeJson, which keeps
// the output plain printable ASCII, so NewStringUTF never sees invalid UTF-8.
#pragma once

#include <cmath>
#include <cstdio>
#include <optional>
#include <string>
#include <type_traits>
#include <vector>

inline std::string escapeJson(const std::string& in) {
    std::string out;
    out.reserve(in.size() + 2);
    for (unsigned char c : in) {
        if (c == '"') {
            out += "\\\"";
        } else if (c == '\\') {
            out += "\\\\";
        } else if (c < 0x20 || c > 0x7e) {
            char buf[8];
            snprintf(buf, sizeof(buf), "\\u%04x", c);
            out += buf;
        } else {
            out += static_cast<char>(c);
        }
    }
    return out;
}

class JsonText {
public:
    JsonText& beginObject() { open('{'); return *this; }
    JsonText& endObject() { return close('}'); }
    JsonText& beginArray() { open('['); return *this; }
    JsonText& endArray() { return close(']'); }

    JsonText& key(const std::string& k) {
        separate();
        out_ += '"';
        out_ += escapeJson(k);
        out_ += "\":";
        afterKey_ = true;
        return *this;
    }

    JsonText& value(const std::string& s) {
        separate();
        out_ += '"';
        out_ += escapeJson(s);
        out_ += '"';
        return *this;
    }
    JsonText& value(const char* s) { return s ? value(std::string(s)) : null(); }
    JsonText& value(bool b) { separate(); out_ += b ? "true" : "false"; return *this; }
    JsonText& value(double d) {
        if (!std::isfinite(d)) return null();
        separate();
        char buf[32];
        snprintf(buf, sizeof(buf), "%.15g", d);
        out_ += buf;
        return *this;
    }
    template <typename T>
    typename std::enable_if<std::is_integral<T>::value && !std::is_same<T, bool>::value, JsonText&>::type
    value(T v) { separate(); out_ += std::to_string(v); return *this; }
    JsonText& value(const std::optional<std::string>& s) { return s ? value(*s) : null(); }
    JsonText& null() { separate(); out_ += "null"; return *this; }

    template <typename T>
    JsonText& field(const std::string& k, const T& v) { key(k); return value(v); }
    JsonText& nullField(const std::string& k) { key(k); return null(); }

    const std::string& str() const { return out_; }

private:
    std::string out_;
    std::vector<bool> needComma_;
    bool afterKey_ = false;

    void separate() {
        if (afterKey_) {
            afterKey_ = false;
            return;
        }
        if (!needComma_.empty()) {
            if (needComma_.back()) out_ += ',';
            needComma_.back() = true;
        }
    }
    void open(char c) {
        separate();
        out_ += c;
        needComma_.push_back(false);
    }
    JsonText& close(char c) {
        out_ += c;
        needComma_.pop_back();
        return *this;
    }
};
