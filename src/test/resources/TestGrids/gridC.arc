ncols 4
nrows 3
xllcenter 5
yllcenter 5
cellsize 10
NODATA_value -99999
7 8 9 10.5
4 5.5 6 -99999
1 2 3.25 100
