7isdraw,0
7visited,0
;
